/* Stand-in for the platform's ErrorLevel: how serious an operation message is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
