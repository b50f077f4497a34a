// Stand-in for the Facebook SDK's GraphResponse (a sign-in service that can't be had here): the
// answer's fields reach the callback as its JSONObject, so this holds nothing more.
package com.facebook;

public class GraphResponse {
}
