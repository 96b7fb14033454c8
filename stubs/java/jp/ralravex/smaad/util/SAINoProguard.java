// Stand-in for the SMAAD ad SDK's marker interface (an ad service, not in this project).
package jp.ralravex.smaad.util;

public interface SAINoProguard {
}
