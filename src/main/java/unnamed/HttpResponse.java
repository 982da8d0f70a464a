/*
 * Holds one HTTP response: its status line, header table, body object and an optional link to
 * another response, forming a chain.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Contains the result of an HTTP request.
 */
public final class HttpResponse {
    public final String status;
    public final Hashtable headers;
    public final Object body;
    public final HttpResponse next;

    public HttpResponse(String status, Hashtable headers, Object body,
                        HttpResponse next) {
        this.status = status;
        this.headers = headers;
        this.body = body;
        this.next = next;
    }

    /**
     * Only the status and headers are printed; body and next are left out.
     */
    public String toString() {
    	StringBuffer b = new StringBuffer("response ");
    	b.append(status);
    	b.append(' ');
    	b.append(headers);
        return b.toString();
    }
}
