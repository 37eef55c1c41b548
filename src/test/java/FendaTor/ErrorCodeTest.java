/*
 * Checks K720_Serial.ErrorCode in both languages, 0 for Chinese text and 1 for English, and also a
 * code that only K720_Serial_back's table is checked for. It also covers what the lookup gives for
 * a code that is not in the table.
 */
package FendaTor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorCodeTest {

	@Test
	public void looksUpChineseAndEnglishTexts() {
		assertEquals("发卡箱已空，不能发卡", K720_Serial.ErrorCode(0xa0, 0));
		assertEquals("card box empty", K720_Serial.ErrorCode(0xa0, 1));
		assertEquals("Power Error, Vlotage is exceed 13V", K720_Serial.ErrorCode(5, 1));
		assertEquals("Main Power is low or not present", K720_Serial_back.ErrorCode(7, 1));
	}

	@Test
	public void unknownCodeIsEmptyInChineseAndNamedInEnglish() {
		// An unknown code gives an empty string in language 0 but a named text in language 1. A
		// caller that prints language 0 may therefore print nothing at all.
		assertEquals("", K720_Serial.ErrorCode(0x99, 0));
		assertEquals("Undefine Error Code", K720_Serial.ErrorCode(0x99, 1));
	}
}
