/*
 * Models the outcome of a repository request as one of four nested subclasses. Success and Cache
 * carry data, Execute marks a request that has started and records its start time, and Error wraps
 * an exception. toString checks the runtime subclass to describe the state. The repositories here
 * return Execute or Error straight away and deliver actual results through LiveData.
 */
package com.seltedor.opro9home.data;

/**
 * A generic class that holds a result success w/ data or an error exception.
 */
public class Result<T> {
    @Override
    public String toString() {
        if (this instanceof Result.Success) {
            return "Success[data=" + ((Result.Success<?>) this).getData().toString() + "]";
        } else if (this instanceof Result.Execute) {
            // Elapsed time is whole seconds by integer division. For example, 2500 ms after
            // construction gives 2.
            Long elapsedSeconds = (System.currentTimeMillis() - ((Result.Execute) this).startTime) / 1000;
            return "Execute[" + elapsedSeconds + "] sec already ...";
        } else if (this instanceof Result.Error) {
            return "Error[exception=" + ((Result.Error) this).getError().toString() + "]";
        }
        // Cache falls through to here and prints as an empty string.
        return "";
    }
    // hide the private constructor to limit subclass types (Success, Execute, Cache, Error)
    private Result() {
    }

    public static final class Success<T> extends Result {
        private T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }
    }
    public static final class Execute extends Result {
        private Integer executeCode;
        public long startTime;

        public Execute(Integer executeCode) {
            this.executeCode = executeCode;
            // The start time is taken at construction, so it marks when the repository returned
            // the Result, not when a reply arrived.
            this.startTime = System.currentTimeMillis();
        }

        public Integer getExecute() {
            return this.executeCode;
        }
    }
    public static final class Cache<T> extends Result {
        private T data;


        public Cache(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }
    }


    public static final class Error extends Result {
        private Exception error;

        public Error(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return this.error;
        }
    }

}
