package com.zentario.desktop.connection.session;

import java.util.prefs.Preferences;

public class LicenceStore extends LicenceStoreBase
{
	public LicenceStore(RdpSession context)
	{
		super(context);
	}

	@Override
	public byte[] loadLicence() {
		// Each licence is kept in the user preference node of this class's package under
		// "licence." plus the licence key; null is returned when none was saved.
		return Preferences.userNodeForPackage(getClass()).getByteArray(
				"licence." + context.getOptions().licenceKey, null);
	}

	@Override
	public void saveLicence(byte[] licence) {
		Preferences.userNodeForPackage(getClass()).putByteArray(
				"licence." + context.getOptions().licenceKey, licence);
	}
}
