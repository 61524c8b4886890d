/*
 * Serves a one-time .sgd file whose body is a TCC code fragment stored in the HTTP session. A GET
 * must use the expected path, or the servlet answers 404. The session must hold a fragment and a
 * helper type of "standalone" or "standalone-nowebsocket", or the client is redirected to an error
 * page. The fragment is removed from the session before it is written, so only the first valid
 * request gets it.
 */
package com.oracle.sgd.webserver.webstart;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a one time .sgd file to start the SGD client: its content is taken
 * from the TCC code fragment stored in the Session.
 *
 */
public class ClientSGD extends HttpServlet {

    //The SGD file
    private final static String SGD_FILE_MIME = "application/oracle-sgd-url";
    /**
     * Used both in the accepted request path and in the Content-Disposition file name.
     */
    private final static String SGD_FILE_NAME = "start-sgd-client.sgd";
    private final static Charset SGD_FILE_ENCODING = StandardCharsets.UTF_8;
    private final static String SGD_FILE_UTF8_BOM = "\uFEFF";

    private final static String TCC_CODE_FRAG = "TCC_CODE_FRAGMENT";

    /**
     * Compared case-insensitively with getPathInfo(), so "/START-SGD-CLIENT.SGD" is also served.
     */
    private final static String SGD_FILE_REQUEST_PATH = "/" + SGD_FILE_NAME;

    private final static String SESSION_HELPERTYPE = "SESSION_HELPERTYPE";
    private final static String SESSION_HELPERTYPE_STANDALONE = "standalone";
    private final static String SESSION_HELPERTYPE_STANDALONE_NOWEBSOCKET = "standalone-nowebsocket";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        //Check the servlet is requested on the correct URI...
        if (!SGD_FILE_REQUEST_PATH.equalsIgnoreCase(req.getPathInfo())) {
            // A null path info also ends here, because equalsIgnoreCase(null) returns false.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        //Generate the SGD file
        final String aTccCodeFragment = (String) req.getSession().getAttribute(TCC_CODE_FRAG);
        // getSession() creates a session if none exists; both attributes are then null and the
        // request is redirected.
        final String aSessionHelperType = (String) req.getSession().getAttribute(SESSION_HELPERTYPE);
        if (aTccCodeFragment == null || (!SESSION_HELPERTYPE_STANDALONE.equals(aSessionHelperType) && !SESSION_HELPERTYPE_STANDALONE_NOWEBSOCKET.equals(aSessionHelperType))) {
            // encodeRedirectURL keeps the session ID in the URL when cookies are not in use.
            resp.sendRedirect(resp.encodeRedirectURL(req.getContextPath() + "/resources/jsp/errortccexec.jsp"));
            return;
        }
        //1 shot
        req.getSession().removeAttribute(TCC_CODE_FRAG);

        resp.setContentType(SGD_FILE_MIME + ";charset=" + SGD_FILE_ENCODING.toString());
        resp.setHeader("Content-Disposition", "inline; filename=\"" + SGD_FILE_NAME + "\"");
        // These three headers stop browsers and proxies from caching the single-use file; Expires
        // 0 is a date already in the past.
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);

        //Write Response:
        //With UTF8... 0xEF 0xBB 0xBF expected at the start of the response
        resp.getWriter().write(SGD_FILE_UTF8_BOM);
        // The same writer is reused, so the fragment follows the BOM directly.
        resp.getWriter().write(aTccCodeFragment);
        resp.getWriter().flush();
    }

}
