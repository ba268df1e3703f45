package com.zalrelix.comm.http;

import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.content.IHttpContentIn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP client of one host: executes requests there, blocking or not.
 */
public interface IHttpClient {
    /**
     * @return the URL of the host's root
     */
    URL createUrl();

    URL createUrl(String request) throws MalformedURLException;

    boolean isConnected();

    void closeConnection();

    /**
     * Executes a GET of the path on the host, the body going to sink (kept in memory if null).
     */
    IHttpResponseClient executeGet(String command, IHttpContentIn sink) throws IOException, ProtocolCodecException;

    /**
     * Executes the request and waits for its response.
     */
    IHttpResponseClient execute(IHttpRequestClient request) throws NullPointerException, ProtocolCodecException, IOException;

    /**
     * Executes the request, telling the listener, and returns when it is done.
     */
    void execute(IHttpRequestClient request, IHttpResponseListener listener) throws NullPointerException;

    /**
     * Starts the request and returns; the listener is told of its progress.
     */
    void executeAsync(IHttpRequestClient request, IHttpResponseListener listener) throws NullPointerException;
}
