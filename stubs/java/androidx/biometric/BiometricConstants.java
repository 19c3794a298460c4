// Stand-in for androidx.biometric.BiometricConstants of androidx.biometric 1.0.x, which only Google's repository
// serves (Maven Central has biometric 1.1.0, which dropped this type). The npm module react-native-biometrics-changed
// imports it and uses none of its members.
package androidx.biometric;

public interface BiometricConstants {
}
