package oracle.spatial.elocation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DecimalFormat;

import org.junit.jupiter.api.Test;

class JSUtilTest {
	@Test
	void wrapsAnAnswerAsCallbackScript() {
		assertEquals("var _CBVarcb1='<r a=\\'1\\'/>\\n';\nMVXMLHttpRequest.callBack('cb1',_CBVarcb1);\n",
				JSUtil.getJSResponse("<r a='1'/>\n", "cb-1"));
		String wrapped = JSUtil.getJSResponse("x", "c");
		assertEquals(wrapped, JSUtil.getJSResponse(wrapped, "d"));
	}

	@Test
	void formatsNumbersAndLeavesOtherTextAsIs() {
		assertEquals("3", JSUtil.formatNumberString("3.14159", new DecimalFormat("0")));
		assertEquals("n/a", JSUtil.formatNumberString("n/a", new DecimalFormat("0")));
	}

	@Test
	void escapesQuotesAndBackslashes() {
		assertEquals("say \\u0022hi\\u0022 \\u005c", JSUtil.UTF8EncodeQuote("say \"hi\" \\"));
		assertEquals("", JSUtil.UTF8EncodeQuote(null));
	}
}
