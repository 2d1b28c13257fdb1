// Stand-in for an unknown library class that DataContinuation.java names only as a field type; it has no members.
package http;

public class HttpClient {}
