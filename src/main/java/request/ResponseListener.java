package request;

/** Hears how a request ended: the parsed answer, or an error code (the HTTP status, or -1). */
public interface ResponseListener<T> {
    void onSuccess(T response);

    void onError(int code, String message);
}
