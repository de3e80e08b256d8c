/*
 * Notifies that a picked type was written into the device.
 */
package cz.dratemex.ihc_mair.fragments.dialogs;

public interface IDeviceTypePickerListener {
	void onSelectionChanged();
}
