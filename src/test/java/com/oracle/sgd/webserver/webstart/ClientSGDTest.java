/*
 * Drives the start-client servlet's GET handler with mocked request, session and response objects,
 * and captures the response body in a StringWriter. The get helper stubs the path, session
 * attributes and response writer, then runs doGet and returns the response so each test can verify
 * headers, errors or redirects.
 */
package com.oracle.sgd.webserver.webstart;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class ClientSGDTest {

    private static final String ERROR_PAGE = "/app/resources/jsp/errortccexec.jsp";

    private final HttpServletRequest req = mock(HttpServletRequest.class);
    private final HttpSession session = mock(HttpSession.class);
    private final StringWriter body = new StringWriter();

    /**
     * Re-stubbing the shared mocks on a second call overrides the earlier answers, so one test can
     * make several requests against the same session.
     */
    private HttpServletResponse get(final String path, final String fragment, final String helperType) throws Exception {
        when(req.getPathInfo()).thenReturn(path);
        when(req.getContextPath()).thenReturn("/app");
        when(req.getSession()).thenReturn(session);
        when(session.getAttribute("TCC_CODE_FRAGMENT")).thenReturn(fragment);
        when(session.getAttribute("SESSION_HELPERTYPE")).thenReturn(helperType);
        final HttpServletResponse resp = mock(HttpServletResponse.class);
        when(resp.getWriter()).thenReturn(new PrintWriter(body));
        // Returns the URL unchanged, so a redirect target can be compared directly with
        // ERROR_PAGE, which is the "/app" context path plus the JSP path.
        when(resp.encodeRedirectURL(anyString())).thenAnswer(call -> call.getArgument(0));
        new ClientSGD().doGet(req, resp);
        return resp;
    }

    @Test
    public void servesTheFragmentOnceAfterTheBom() throws Exception {
        // The mixed-case path is expected to succeed, while the disposition filename in the header
        // is lower case.
        final HttpServletResponse resp = get("/Start-SGD-Client.sgd", "fragment-body", "standalone");
        assertEquals("\uFEFFfragment-body", body.toString());
        verify(resp).setContentType("application/oracle-sgd-url;charset=UTF-8");
        verify(resp).setHeader("Content-Disposition", "inline; filename=\"start-sgd-client.sgd\"");
        verify(resp).setHeader("Cache-Control", "no-cache");
        verify(resp).setHeader("Pragma", "no-cache");
        verify(resp).setDateHeader("Expires", 0);
        // With the attribute gone, a later request in the same session would find no fragment.
        verify(session).removeAttribute("TCC_CODE_FRAGMENT");
    }

    @Test
    public void answersNotFoundOnAnotherPath() throws Exception {
        verify(get("/other.sgd", "fragment-body", "standalone")).sendError(HttpServletResponse.SC_NOT_FOUND);
        verify(get(null, "fragment-body", "standalone")).sendError(HttpServletResponse.SC_NOT_FOUND);
        // Neither not-found answer may consume the session's fragment.
        verify(session, never()).removeAttribute(anyString());
    }

    @Test
    public void redirectsWithoutFragmentOrStandaloneHelper() throws Exception {
        verify(get("/start-sgd-client.sgd", "fragment-body", "applet")).sendRedirect(ERROR_PAGE);
        // This case has neither a fragment nor the plain "standalone" helper type.
        verify(get("/start-sgd-client.sgd", null, "standalone-nowebsocket")).sendRedirect(ERROR_PAGE);
        verify(session, never()).removeAttribute(anyString());
        // Nothing, not even the byte order mark, is written when the request is redirected.
        assertEquals("", body.toString());
    }
}
