// Stand-in for Fast Android Networking's ANResponse: the outcome of a blocking request; a result
// is present only when the server answered 2xx and the body could be read as asked.
package com.androidnetworking.common;

public class ANResponse<T> {
    private final T result;

    ANResponse(T result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return result != null;
    }

    public T getResult() {
        return result;
    }
}
