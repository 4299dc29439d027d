package com.dravotra.taxiclic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class versionappnameTest {

	// J16: nombre y código de versión del manifiesto
	@Test
	public void versionDelManifiesto() {
		versionappname version = new versionappname(RuntimeEnvironment.getApplication());
		assertEquals("1.0", version.getVersionName());
		assertEquals(1, version.getVersionCode());
	}
}
