package oracle.spatial.elocation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JSUtilTest {
	@Test
	void wrapsAnAnswerAsCallbackScript() {
		assertEquals("var _CBVarcb1='<r a=\\'1\\'/>\\n';\nMVXMLHttpRequest.callBack('cb1',_CBVarcb1);\n",
				JSUtil.getJSResponse("<r a='1'/>\n", "cb-1"));
		String wrapped = JSUtil.getJSResponse("x", "c");
		assertEquals(wrapped, JSUtil.getJSResponse(wrapped, "d"));
	}
}
