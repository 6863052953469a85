package com.talbenor.wowtoonwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class JobsTest extends Screens {

	@Test
	public void addToonShowsItsStatsAndRanks() {
		Chars chars = addToon("US", "Argent Dawn", "Thalion");
		assertEquals("Thalion", text(chars, R.id.name));
		assertEquals("Argent Dawn US", text(chars, R.id.realm));
		assertEquals(View.VISIBLE, chars.findViewById(R.id.overallrank).getVisibility());
		System.out.println("RANK " + text(chars, R.id.overallrank) + " info " + text(chars, R.id.info));
	}
}
