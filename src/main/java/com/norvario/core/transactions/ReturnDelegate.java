package com.norvario.core.transactions;

/** Hands an asynchronous result, or its error message, back to the caller. */
public interface ReturnDelegate<T> {
    void receive(T value);

    void error(String error);
}
