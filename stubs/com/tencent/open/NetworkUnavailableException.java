// Stand-in for the Tencent open SDK's NetworkUnavailableException (only a parameter type of
// IRequestListener; the stand-in never needs a network).
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
