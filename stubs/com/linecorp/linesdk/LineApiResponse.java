// Stand-in for the LINE SDK's com.linecorp.linesdk.LineApiResponse: a call's outcome and its data.
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    private final R responseData;
    private final boolean success;

    private LineApiResponse(R responseData, boolean success) {
        this.responseData = responseData;
        this.success = success;
    }

    public static <T> LineApiResponse<T> createAsSuccess(T data) {
        return new LineApiResponse<>(data, true);
    }

    /**
     * Takes no response code or error data and keeps neither, unlike the LINE SDK, whose
     * createAsError needs a response code and a LineApiError.
     */
    public static <T> LineApiResponse<T> createAsError() {
        return new LineApiResponse<>(null, false);
    }

    public boolean isSuccess() {
        return success;
    }

    public R getResponseData() {
        return responseData;
    }
}
