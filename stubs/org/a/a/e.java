// Stands in for the chart library's point style enum (obfuscated org.a.a.e).
package org.a.a;

public enum e { CIRCLE }
