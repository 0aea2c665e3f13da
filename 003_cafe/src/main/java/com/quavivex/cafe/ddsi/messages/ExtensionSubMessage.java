/*
 * Submessage type carrying one integer extension value that can be read and set.
 */
package com.quavivex.cafe.ddsi.messages;

public interface ExtensionSubMessage extends SubMessage {

	int getExtensionValue();

	void setExtensionValue(int newExtensionValue);

}
