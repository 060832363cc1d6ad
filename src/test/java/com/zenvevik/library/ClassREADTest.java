/*
 * Checks how ClassGTLD and ClassREAD parse a scale answer of the form "state,kind,value,unit".
 * Valid frames give the state as an eWeightState, plus the value, its decimal count and the unit.
 * Each malformed answer in the list instead yields OutOfRange, kg and zero decimals.
 */
package com.zenvevik.library;

import static org.junit.Assert.assertEquals;

import com.zenvevik.library.ClassREAD.eWeightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassREADTest {

	@Test
	public void weightFramesParseStateValueDecimalsAndUnit() {
		ClassGTLD g = new ClassGTLD("ST,GS,  1234.5,kg".getBytes());
		assertEquals(eWeightState.Stable, g.getWeightState());
		assertEquals(1234.5, g.getWeightValue(), 1e-9);
		// "1234.5" has one digit after the point, giving 1 decimal. "-12.50" keeps its trailing
		// zero and counts 2, and "99999" counts 0.
		assertEquals(1, g.getWeightDecimals());
		assertEquals("kg", g.getWeightUM().toString());

		g = new ClassGTLD("US,NT,  -12.50,lb".getBytes());
		assertEquals(eWeightState.Unstable, g.getWeightState());
		assertEquals(-12.5, g.getWeightValue(), 1e-9);
		assertEquals(2, g.getWeightDecimals());
		assertEquals("lb", g.getWeightUM().toString());

		g = new ClassGTLD("OL,GS,   99999,t".getBytes());
		assertEquals(eWeightState.Overload, g.getWeightState());
		assertEquals(0, g.getWeightDecimals());
		assertEquals("t", g.getWeightUM().toString());
		assertEquals(eWeightState.Underload, new ClassGTLD("UL,GS,      -5,g".getBytes()).getWeightState());
		assertEquals(eWeightState.Tilt, new ClassGTLD("TL,NT,       0,kg".getBytes()).getWeightState());

		ClassREAD r = new ClassREAD("ST,NT,   800.0,kg");
		assertEquals(eWeightState.Stable, r.getWeightState());
		assertEquals(800.0, r.getNet(), 1e-9);
	}

	@Test
	public void otherAnswersAreOutOfRange() {
		// The cases cover an error code, an empty answer, an unknown state, an unknown kind, a
		// value field shorter than eight characters, a non-digit in the value, an unlisted unit
		// and a version answer.
		for (String s : new String[] { "ERR04", "", "XX,GS,  1234.5,kg", "ST,ZZ,  1234.5,kg",
				"ST,GS,1234.5,kg", "ST,GS,  12a4.5,kg", "ST,GS,  1234.5,oz", "VER,SCALE" }) {
			ClassGTLD g = new ClassGTLD(s.getBytes());
			assertEquals(s, eWeightState.OutOfRange, g.getWeightState());
			assertEquals(s, "kg", g.getWeightUM().toString());
			assertEquals(s, 0, g.getWeightDecimals());
			assertEquals(s, eWeightState.OutOfRange, new ClassREAD(s).getWeightState());
		}
	}
}
