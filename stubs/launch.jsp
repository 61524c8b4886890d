<%--
  Stand-in for the launch step of the server that starts applications on other machines: it only
  stores the request parameters "fragment" and "helpertype" in the session, where ClientSGD reads
  them. Served by mvn jetty:run alone, never packed into the war.
--%>
<%@ page contentType="text/plain;charset=UTF-8" %>
<%
    session.setAttribute("TCC_CODE_FRAGMENT", request.getParameter("fragment"));
    session.setAttribute("SESSION_HELPERTYPE", request.getParameter("helpertype"));
%>launched
