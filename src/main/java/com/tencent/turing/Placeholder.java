/*
 * An empty final class with no fields or methods.
 */
package com.tencent.turing;

public final class Placeholder {
}
