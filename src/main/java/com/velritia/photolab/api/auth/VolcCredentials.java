/*
 * Holds the access key pair, region and service that CartoonClient passes to RequestSigner, as a
 * mutable bean with no checks.
 */
package com.velritia.photolab.api.auth;

public class VolcCredentials {

  private String accessKeyId;

  private String secretAccessKey;

  private String region;

  private String service;

  /**
   * All four fields stay null until the setters run. CartoonClient sets each of them before
   * signing.
   */
  public VolcCredentials() { }

  /**
   * Leaves both keys null.
   */
  public VolcCredentials(String region, String service) {
    this.region = region;
    this.service = service;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public String getRegion() {
    return region;
  }

  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  public String getService() {
    return service;
  }

  public void setAccessKeyId(String accessKeyId) {
    this.accessKeyId = accessKeyId;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public void setSecretAccessKey(String secretAccessKey) {
    this.secretAccessKey = secretAccessKey;
  }

  public void setService(String service) {
    this.service = service;
  }
}
