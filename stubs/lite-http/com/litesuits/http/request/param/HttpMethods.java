// Stand-in for lite-http's HttpMethods.
package com.litesuits.http.request.param;

/**
 * Only Get and Post exist in this stub; lite-http also has Put, Delete, Head and others.
 */
public enum HttpMethods {
    Get, Post
}
