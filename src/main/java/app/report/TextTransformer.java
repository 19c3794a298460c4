/*
 * Declares string-returning operations: one over a label and value, a matched encrypt and decrypt
 * pair taking two label-value pairs and an integer offset, one over a suffix and wrapped value,
 * and one over four strings.
 */
package app.report;

public interface TextTransformer {

    String concatPair(String leftLabel,
                      String leftValue);

    String encryptWithOffset(String leftLabel1, String leftValue1,
                             String leftLabel2, String leftValue2,
                             int offset);
    String decryptWithOffset(String leftLabel1, String leftValue1,
                             String leftLabel2, String leftValue2,
                             int offset);

    String unwrapPair(String suffix,
                      String wrappedValue);

    String combineQuad(String first, String second, String third, String fourth);
}
