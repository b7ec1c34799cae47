package com.zenrivio.engine;

/**
 * The profile class.
 */
public class Profile {
  /**
   * The raw status int from the constructors maps here: 0 becomes Success, -1 becomes Aborted, and
   * any other value becomes Unknown.
   */
  public enum Status {
    Success,
    Aborted,
    Unknown
  }

  /**
   * The SignatureProfile class.
   */
  public static class SignatureProfile {
    /**
     * Constructs the signature profile.
     */
    public SignatureProfile(int recordId, int numDetected) {
      this.recordId = recordId;
      this.numDetected = numDetected;
      // This form has no error code, so it is 0.
      this.errorCode = 0;
    }

    /**
     * Constructs the signature profile.
     */
    public SignatureProfile(int recordId, int numDetected, int errorCode) {
      this.recordId = recordId;
      this.numDetected = numDetected;
      this.errorCode = errorCode;
    }

    /**
     * Gets the record identifier.
     */
    public int getRecordId() { return recordId; }

    /**
     * Gets the number of detections.
     */
    public int getNumDetected() { return numDetected; }

    /**
     * Gets the error code.
     */
    public int getErrorCode() { return errorCode; }

    private int recordId;
    private int numDetected;
    private int errorCode;
  }

  /**
   * Constructs the profile.
   */
  public Profile(String path, int numDetected, int dataType, int status, SignatureProfile[] signatureProfiles) {
    this.path = path;
    this.numDetected = numDetected;
    this.dataType = dataType;
    // Any status other than 0 or -1, such as 1 or -2, becomes Unknown, and the raw number is not
    // kept.
    switch (status) {
      case 0:
        this.status = Status.Success;
        break;

      case -1:
        this.status = Status.Aborted;
        break;

      default:
        this.status = Status.Unknown;
        break;
    }
    // The array is stored as passed, without a copy or null check, so getSignatureProfiles returns
    // that same array.
    this.signatureProfiles = signatureProfiles;
  }

  /**
   * Constructs the profile.
   */
  public Profile(String path, int numDetected, int dataType, int status, int errorCode, SignatureProfile[] signatureProfiles) {
    this.path = path;
    this.numDetected = numDetected;
    this.dataType = dataType;
    switch (status) {
      case 0:
        this.status = Status.Success;
        break;

      case -1:
        this.status = Status.Aborted;
        break;

      default:
        this.status = Status.Unknown;
        break;
    }
    // Only this constructor sets errorCode. The other one leaves it at the int default of 0.
    this.errorCode = errorCode;
    this.signatureProfiles = signatureProfiles;
  }

  /**
   * Gets the path.
   */
  public String getPath() { return path; }

  /**
   * Gets the number of detections.
   */
  public int getNumDetected() { return numDetected; }

  /**
   * Gets the data type identifier.
   */
  public int getDataType() { return dataType; }

  /**
   * Gets the status.
   */
  public Status getStatus() { return status; }

  /**
   * Gets the error code.
   */
  public int getErrorCode() { return errorCode; }

  /**
   * Gets the list of signature profiles.
   */
  public SignatureProfile[] getSignatureProfiles() { return signatureProfiles; }

  private String path;
  private int numDetected;
  private int dataType;
  private Status status;
  private int errorCode;
  private SignatureProfile[] signatureProfiles;
}
