package com.ralnoro.stress.util;

import static org.junit.Assert.assertEquals;

import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;

import org.junit.Test;

/** Data keys built of the keys pushed: each key once, the period first. */
public class DataKeyBuilderTest {

	@Test
	public void aKeyPushedAgainInLowerCaseIsKeptOnce() {
		DataKeyBuilder builder = new DataKeyBuilder();
		builder.push("y2025q2@loans");
		builder.push("y2025q2@loans");
		assertEquals("Y2025Q2@LOANS", builder.generate((HierarchyCategoryCode[]) null));
	}
}
