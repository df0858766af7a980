// Stand-in for the China Mobile music SDK (CMMusic): the callback that its purchase and
// download-link calls answer through, on the main thread.
package com.cmsc.cmmusic.common;

public interface CMMusicCallback<T> {
	void operationResult(T result);
}
