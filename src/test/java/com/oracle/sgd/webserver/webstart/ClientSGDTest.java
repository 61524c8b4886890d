package com.oracle.sgd.webserver.webstart;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

public class ClientSGDTest {

    private static final String ERROR_PAGE = "/app/resources/jsp/errortccexec.jsp";

    private final Map<String, Object> attributes = new HashMap<>();
    private final HttpServletRequest req = mock(HttpServletRequest.class);
    private final HttpSession session = mock(HttpSession.class);
    private StringWriter body;
    private HttpServletResponse resp;

    @Before
    public void setUp() throws IOException {
        when(req.getSession()).thenReturn(session);
        when(req.getContextPath()).thenReturn("/app");
        when(session.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        doAnswer(call -> attributes.remove(call.getArgument(0))).when(session).removeAttribute(anyString());
        newResponse();
    }

    private void newResponse() throws IOException {
        body = new StringWriter();
        resp = mock(HttpServletResponse.class);
        when(resp.getWriter()).thenReturn(new PrintWriter(body));
        when(resp.encodeRedirectURL(anyString())).thenAnswer(call -> call.getArgument(0));
    }

    private void launch(final String fragment, final String helperType) {
        attributes.put("TCC_CODE_FRAGMENT", fragment);
        attributes.put("SESSION_HELPERTYPE", helperType);
    }

    @Test
    public void servesTheFragmentOnceAfterTheBom() throws Exception {
        launch("fragment-body", "standalone");
        when(req.getPathInfo()).thenReturn("/Start-SGD-Client.sgd");
        new ClientSGD().doGet(req, resp);

        assertEquals("\uFEFFfragment-body", body.toString());
        verify(resp).setContentType("application/oracle-sgd-url;charset=UTF-8");
        verify(resp).setHeader("Content-Disposition", "inline; filename=\"start-sgd-client.sgd\"");
        verify(resp).setHeader("Cache-Control", "no-cache");
        verify(resp).setHeader("Pragma", "no-cache");
        verify(resp).setDateHeader("Expires", 0);

        newResponse();
        new ClientSGD().doGet(req, resp);
        verify(resp).sendRedirect(ERROR_PAGE);
        assertEquals("", body.toString());
    }

    @Test
    public void answersNotFoundOnAnotherPath() throws Exception {
        launch("fragment-body", "standalone");
        for (String aPath : new String[] {"/other.sgd", null}) {
            when(req.getPathInfo()).thenReturn(aPath);
            new ClientSGD().doGet(req, resp);
        }
        verify(resp, times(2)).sendError(HttpServletResponse.SC_NOT_FOUND);
        assertEquals("fragment-body", attributes.get("TCC_CODE_FRAGMENT"));
    }

    @Test
    public void redirectsWithoutFragmentOrStandaloneHelper() throws Exception {
        when(req.getPathInfo()).thenReturn("/start-sgd-client.sgd");
        launch("fragment-body", "applet");
        new ClientSGD().doGet(req, resp);
        launch(null, "standalone-nowebsocket");
        new ClientSGD().doGet(req, resp);
        verify(resp, times(2)).sendRedirect(ERROR_PAGE);
        verify(resp, never()).setContentType(anyString());
        assertEquals("", body.toString());
    }
}
