package com.zalsano.betonvereniging.studiedag.models;

import java.util.HashMap;

/**
 * Contains a status code, and optional response data from a request that was performed.
 */
public class RequestResult {

  public enum Status {
    // Request was ok
    OK,
    // Error while doing request
    ERROR,
    // User needs to login to access this API
    NEED_AUTH
  }

  /**
   * Keys for error details, passed to setResponse and read back with getValue.
   */
  public static final String ERROR_CODE_KEY = "error_code";
  public static final String ERROR_STRING_KEY = "error_string";

  private Status status;
  private HashMap<String, String> response;

  /**
   * Starts as OK with an empty response map.
   */
  public RequestResult() {
    this(Status.OK);
  }

  public RequestResult(Status status) {
    this.status = status;
    this.response = new HashMap<>();
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  /**
   * Add string response to HashMap
   */
  public void setResponse(String key, String result) {
    // A repeated key replaces the earlier value.
    response.put(key, result);
  }

  /**
   * Will return the String value for a key or null if there is none
   */
  public String getValue(String key) {
    return response.get(key);
  }
}
