/*
 * Holds the server root used as Retrofit's base URL and as the prefix for advert image paths.
 */
package com.welmerex.client.http;

public class Url {
    public static String BaseUrl = "https://www.jobsite.example";

}
