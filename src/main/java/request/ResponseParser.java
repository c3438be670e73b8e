package request;

/** Turns the bytes of a successful answer into the request's result. */
public interface ResponseParser<T> {
    T parse(byte[] body) throws Exception;
}
