package com.allezo.xml.security.dsig;

/**
 * Holds the detailed result of signature validation.
 */
public class ValidationResult {
  /**
   * Indicates whether the signature value has been verified successfully.
   */
  public boolean coreValid;
  /**
   * First element of a linked list containing the results of individual
   * reference validations. This is null if no reference has been validated.
   */
  public RefResult refResult;

  /**
   * Adds the result of a reference validation.
   *
   * @param ref
   *        the reference validated.
   * @param valid
   *        whether the reference validation was successful or not.
   */
  public void addRefResult(Reference ref, boolean valid) {
    RefResult result = new RefResult();
    result.reference = ref;
    result.valid = valid;
    // Results are appended at the tail so they follow reference order. Each add walks the whole
    // list, so n references cost O(n²) steps.
    if (refResult == null) {
      refResult = result;
    } else {
      RefResult prevResult = refResult;
      while (prevResult.next != null) {
        prevResult = prevResult.next;
      }
      prevResult.next = result;
    }
  }

  /**
   * A single reference validation result object.
   */
  public static class RefResult {
    public Reference reference;
    public boolean valid;
    /**
     * Link to the next result.
     */
    public RefResult next;

    /**
     * Private, so entries are only created by addRefResult.
     */
    private RefResult() {
    }
  }
}
