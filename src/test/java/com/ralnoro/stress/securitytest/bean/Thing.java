package com.ralnoro.stress.securitytest.bean;

import com.ralnoro.stress.config.bean.SecurityBase;

/** An object whose access the security aspect checks, for the tests of the ACL checks: editable once its ACL grants write. */
public class Thing extends SecurityBase {

	private static final long serialVersionUID = 1L;

	public Thing() {
		// Starts not editable; a read by its creator must show it editable.
		setEditable(false);
	}
}
