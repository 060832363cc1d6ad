package com.zenvevik.library;

import static org.junit.Assert.assertEquals;

import com.zenvevik.library.ClassREAD.eWeigthState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassREADTest {

	@Test
	public void weightFramesParseStateValueDecimalsAndUnit() {
		ClassGTLD g = new ClassGTLD("ST,GS,  1234.5,kg".getBytes());
		assertEquals(eWeigthState.Stable, g.getWeigthState());
		assertEquals(1234.5, g.getWeightValue(), 1e-9);
		assertEquals(1, g.getWeigthDecimals());
		assertEquals("kg", g.getWeigthUM().toString());

		g = new ClassGTLD("US,NT,  -12.50,lb".getBytes());
		assertEquals(eWeigthState.Unstable, g.getWeigthState());
		assertEquals(-12.5, g.getWeightValue(), 1e-9);
		assertEquals(2, g.getWeigthDecimals());
		assertEquals("lb", g.getWeigthUM().toString());

		g = new ClassGTLD("OL,GS,   99999,t".getBytes());
		assertEquals(eWeigthState.Overload, g.getWeigthState());
		assertEquals(0, g.getWeigthDecimals());
		assertEquals("t", g.getWeigthUM().toString());
		assertEquals(eWeigthState.Underload, new ClassGTLD("UL,GS,      -5,g".getBytes()).getWeigthState());
		assertEquals(eWeigthState.Tilt, new ClassGTLD("TL,NT,       0,kg".getBytes()).getWeigthState());

		ClassREAD r = new ClassREAD("ST,NT,   800.0,kg");
		assertEquals(eWeigthState.Stable, r.getWeigthState());
		assertEquals(800.0, r.getNet(), 1e-9);
	}

	@Test
	public void otherAnswersAreOutOfRange() {
		for (String s : new String[] { "ERR04", "", "XX,GS,  1234.5,kg", "ST,ZZ,  1234.5,kg",
				"ST,GS,1234.5,kg", "ST,GS,  12a4.5,kg", "ST,GS,  1234.5,oz", "VER,SCALE" }) {
			ClassGTLD g = new ClassGTLD(s.getBytes());
			assertEquals(s, eWeigthState.OutOfRange, g.getWeigthState());
			assertEquals(s, "kg", g.getWeigthUM().toString());
			assertEquals(s, 0, g.getWeigthDecimals());
			assertEquals(s, eWeigthState.OutOfRange, new ClassREAD(s).getWeigthState());
		}
	}
}
