/*
 * Runs the ANTLR-generated lexer and parser pairs on short literal inputs, each token stream
 * wrapped in RemovableTokenStream. The pairs are HTMLParserParser with its per-tag handlers,
 * HTMLDomParserParser with path-tracking DOM handlers, and JavaScriptParser. HtmlStateMachine is
 * tested too, as a tag handler on HTMLParserParser. Each handler turns its callbacks into readable
 * lines in the shared events list. The tests compare that list exactly, so the order of the
 * callbacks is checked as well as their content.
 */
package org.sysazo.magdown.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.junit.Test;
import org.sysazo.parser.RemovableTokenStream;
import org.sysazo.parser.StopParsing;

/**
 * The rules of the parser package that the navigators rest on, each through the real lexer and
 * parser, built the way the navigators build them.
 */
public class ParserTest {
	/**
	 * The one list every recorder in this class writes to; each test starts with it empty, and
	 * some clear it between steps.
	 */
	private final List<String> events = new ArrayList<String>();

	private HTMLParserParser htmlParser(String html) {
		return new HTMLParserParser(new RemovableTokenStream(new HTMLParserLexer(new ANTLRStringStream(html))));
	}

	private HTMLDomParserParser domParser(String html) {
		return new HTMLDomParserParser(new RemovableTokenStream(new HTMLDomParserLexer(new ANTLRStringStream(html))));
	}

	/**
	 * Parses the whole text as a program, reporting its declarations and assignments to
	 * jsRecorder.
	 */
	private void runScript(String js) throws Exception {
		JavaScriptParser p = new JavaScriptParser(new RemovableTokenStream(new JavaScriptLexer(new ANTLRStringStream(js))));
		p.setHandler(jsRecorder);
		p.program();
	}

	/**
	 * Declarations print as "type name = value" and assignments as "assign names = values", with
	 * both sides as token lists.
	 */
	private final JsParseHandler jsRecorder = new JsParseHandler() {
		public void onVarAssignment(List<String> names, List<String> values) {
			events.add("assign " + names + " = " + values);
		}

		public void onLocalVariableDec(String name, String type, Object value) {
			events.add(type + " " + name + " = " + value);
		}
	};

	/** Records every tag with its attributes and the text that follows it. */
	private final HTMLTagHandler tagRecorder = new HTMLTagHandler() {
		// Each tag returns a text handler for the text that follows it. Text after a close tag is
		// written with a leading '/'.
		public HTMLTextHandler handleTag(String tagName, HTMLParseHandlerImpl.Attribute[] attrs, HTMLParseHandlerImpl parser) {
			StringBuilder s = new StringBuilder("<" + tagName);
			for (HTMLParseHandlerImpl.Attribute a : attrs) {
				s.append(" ").append(a.getName()).append("=").append(a.getValue());
			}
			events.add(s + ">");
			return (last, text) -> events.add(last + ":" + text);
		}

		public HTMLTextHandler handleCloseTag(String tagName, HTMLParseHandlerImpl parser) {
			events.add("</" + tagName + ">");
			return (last, text) -> events.add("/" + last + ":" + text);
		}
	};

	@Test
	public void tagsAttributesAndTextReachTheTagHandlerInOrder() throws Exception {
		// Trace: the doctype and the "<?xml" part give no events. Quotes are stripped from
		// attribute values. An attribute with no value arrives as null. &amp; stays undecoded. The
		// comment is dropped and the text around it is joined. The self-closing br gives only its
		// open tag. A '<' followed by a space stays text.
		HTMLParserParser p = htmlParser("<!DOCTYPE html><?xml x?><HTML><a href=\"/x\" title='T' data=bare checked>"
				+ "A &amp; b<!-- gone --> c</a> \n<br/>x < y</HTML>");
		p.setHandler(new HTMLParseHandlerImpl(tagRecorder));
		p.parse();
		assertEquals(Arrays.asList("<HTML>", "<a href=/x title=T data=bare checked=null>", "a:A &amp; b c", "</a>",
				"/a: \n", "<br>", "br:x < y", "</HTML>"), events);
	}

	@Test
	public void attributesGoToTheHandlerThatOnTagStartReturnsAndOnTagEndGoesToTheMainOne() throws Exception {
		// Whatever onTagStart returns gets that tag's attributes. It returns null for title, so
		// lang reaches no one, and attrs for p, so id goes there. title's onTagEnd returns the
		// main handler, and that handler gets the text and the close tag.
		HTMLParseHandler attrs = new Recorder("attrs");
		HTMLParserParser p = htmlParser("<title lang=zh>Name</title><p id=1>");
		p.setHandler(new Recorder("main") {
			public HTMLParseHandler onTagStart(String tagName) {
				super.onTagStart(tagName);
				return tagName.equals("p") ? attrs : null;
			}

			public HTMLParseHandler onTagEnd(String tagName) {
				super.onTagEnd(tagName);
				return tagName.equals("title") ? this : null;
			}
		});
		p.parse();
		assertEquals(Arrays.asList("main start title", "main end title", "main text Name", "main close title",
				"main start p", "attrs attr p id=1", "main end p"), events);
	}

	/**
	 * Writes the state's assigned id with the tag name, and the text of states that asked for it.
	 */
	private final HtmlStateMachine.StateActionHandler h = new HtmlStateMachine.StateActionHandler() {
		public void onTagState(HtmlStateMachine.State state, String tagName, String id) {
			events.add(id + " " + tagName);
		}

		public void onFollowingText(HtmlStateMachine.State state, String tagName, String id, String text) {
			events.add(id + " text " + text);
		}
	};

	@Test
	public void stateMachineMatchesTheTagsAndEndsTheParseWithStopParsing() throws Exception {
		HtmlStateMachine sm = new HtmlStateMachine();
		// The root rule is: an opening tag with class=list, then any number of a tags each with
		// its text and close, then any close tag. class=LIST matches the condition written as
		// "list". Once the last state matches, the machine throws StopParsing, so <p>after is
		// never seen.
		sm.setRule(new HtmlStateMachine.Rule(
				new HtmlStateMachine.OpenTagState(new HtmlStateMachine.AttrCond("class", "list")).assignId("list").handler(h),
				new HtmlStateMachine.LoopRule(
						new HtmlStateMachine.OpenTagState(new HtmlStateMachine.TagCond("a")).assignId("link")
								.needFollowingText(true).handler(h),
						new HtmlStateMachine.CloseTagState(new HtmlStateMachine.TagCond("a")).assignId("end").handler(h)),
				new HtmlStateMachine.CloseTagState().assignId("close").handler(h)));
		HTMLParserParser p = htmlParser("<div class=LIST><a href=1>One</a><a href=2>Two</a></div><p>after</p>");
		p.setHandler(new HTMLParseHandlerImpl(sm.getTagHandler()));
		try {
			p.parse();
			fail("the end of the root rule stops the parse");
		} catch (StopParsing stop) {
			assertEquals(Arrays.asList("list div", "link a", "link text One", "end a", "link a", "link text Two",
					"end a", "close div"), events);
		}
	}

	/**
	 * A state for an opening tag of the given name, with the tag name as its id.
	 */
	private HtmlStateMachine.State open(String tag) {
		return new HtmlStateMachine.OpenTagState(new HtmlStateMachine.TagCond(tag)).assignId(tag).handler(h);
	}

	private void parse(HtmlStateMachine.Rule rule, String html) throws Exception {
		HtmlStateMachine sm = new HtmlStateMachine();
		sm.setRule(rule);
		HTMLParserParser p = htmlParser(html);
		p.setHandler(new HTMLParseHandlerImpl(sm.getTagHandler()));
		p.parse();
	}

	@Test
	public void stateMachineGoesPastALoopOfLoopsAndAnAlternativeThatTakeNoTag() throws Exception {
		// First case: after <a>, neither inner loop matches </div>, so the outer loop ends and the
		// close state takes it. Second case: the first choice's loop matches nothing and <i> does
		// not come next, so the second choice takes <a>. Both runs write to events, giving seven
		// lines.
		HtmlStateMachine.State close = new HtmlStateMachine.CloseTagState().assignId("close").handler(h);
		// none of the inner loops takes </div>, so the outer loop ends
		parse(new HtmlStateMachine.Rule(open("div"),
				new HtmlStateMachine.LoopRule(new HtmlStateMachine.LoopRule(open("a")), new HtmlStateMachine.LoopRule(open("b"))),
				close), "<div><a></div>");
		// the first alternative takes nothing and <i> does not follow it, so the second takes <a>
		parse(new HtmlStateMachine.Rule(open("div"),
				new HtmlStateMachine.Rule(new HtmlStateMachine.ChoiceRule(
						new HtmlStateMachine.Rule(new HtmlStateMachine.LoopRule(open("b"))), new HtmlStateMachine.Rule(open("a"))), open("i")),
				close), "<div><a><i></div>");
		assertEquals(Arrays.asList("div div", "a a", "close div", "div div", "a a", "i i", "close div"), events);
	}

	@Test
	public void stopParsingOfATagHandlerLeavesParseAndOfAScriptHandlerEndsOnlyThatScript() throws Exception {
		// StopParsing thrown by a tag handler leaves parse as the same object. Thrown by the JS
		// handler, it ends only the current script: "b" never appears, and the second script still
		// reports "c".
		StopParsing stop = new StopParsing();
		HTMLParserParser p = htmlParser("<a>x</a><b>");
		p.setHandler(new Recorder("h") {
			public HTMLParseHandler onCloseTag(String tagName) {
				throw stop;
			}
		});
		try {
			p.parse();
			fail();
		} catch (StopParsing thrown) {
			assertSame(stop, thrown);
		}

		events.clear();
		HTMLDomParserParser d = domParser("<script>var a = 1; var b = 2;</script><script>var c = 3;</script>");
		d.setHandler(new PathRecorder());
		d.setJsHandler(new JsParseHandler() {
			public void onVarAssignment(List<String> names, List<String> values) {
			}

			public void onLocalVariableDec(String name, String type, Object value) {
				events.add(name);
				if (name.equals("a")) {
					throw new StopParsing();
				}
			}
		});
		d.parse();
		assertEquals(Arrays.asList("open script @/script", "a", "close script @", "open script @/script", "c",
				"close script @"), events);
	}

	@Test
	public void domPathKeepsClassesAndLeavesOutFrameVoidAndOptionalEndElements() throws Exception {
		// Trace: a path segment is the lower-case tag name plus its class when it has one, so the
		// empty class gives a bare "div". html, body, li, p, span and img never enter the path.
		// The path an open event shows already includes the new element, and a close event shows
		// the parent's path. The stray </p> is reported without changing the path. img's attribute
		// names come through lower-cased.
		HTMLDomParserParser d = domParser("<html><body><DIV class=\"vvshu\"><div class=''><ul class=newhot><li>"
				+ "<a href=/x><img SRC=i.jpg alt=N><span/>T</a></li></ul></p></div><p>after");
		d.setHandler(new PathRecorder());
		d.parse();
		assertEquals(Arrays.asList("open html @", "open body @", "open DIV @/div vvshu", "open div @/div vvshu/div",
				"open ul @/div vvshu/div/ul newhot", "open li @/div vvshu/div/ul newhot",
				"open a @/div vvshu/div/ul newhot/a", "open img @/div vvshu/div/ul newhot/a {alt=N, src=i.jpg}",
				"open span @/div vvshu/div/ul newhot/a", "text span:T @/div vvshu/div/ul newhot/a",
				"close a @/div vvshu/div/ul newhot", "close li @/div vvshu/div/ul newhot", "close ul @/div vvshu/div",
				"close p @/div vvshu/div", "close div @/div vvshu", "open p @/div vvshu", "text p:after @/div vvshu"),
				events);
	}

	@Test
	public void closingAnOuterElementClosesThoseLeftOpenInsideIt() throws Exception {
		// Events 0 to 3 are the three opens and the text. Event 4 is the div's close with an empty
		// path, so span and b close with it, and <i> then starts at the root.
		HTMLDomParserParser d = domParser("<div class=a><span><b>x</div><i>");
		d.setHandler(new PathRecorder());
		d.parse();
		assertEquals("close div @", events.get(4));
		assertEquals("open i @/i", events.get(5));
	}

	@Test
	public void aHandlerSetDuringTheParseSeesTheSamePath() throws Exception {
		// The first handler swaps in the second while handling the div's open. The second one then
		// reports the rest with the path carried on, not restarted.
		HTMLDomParserParser d = domParser("<div class=a><span><b>x</b></span></div>");
		PathRecorder second = new PathRecorder();
		d.setHandler(new PathRecorder() {
			public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
				d.setHandler(second);
				return super.onOpenTag(tagName, attr);
			}
		});
		d.parse();
		assertEquals(Arrays.asList("open div @/div a", "open span @/div a/span", "open b @/div a/span/b",
				"text b:x @/div a/span/b", "close b @/div a/span", "close span @/div a", "close div @"), events);
	}

	@Test
	public void scriptAndStyleContentIsRawAndScriptsReachTheJsHandler() throws Exception {
		// The style content and the script bodies produce no tag events, so '>', '<' and the
		// quoted '</b>' inside them are not read as markup. The text "after" reaches the text
		// handler of the close tag before it. A script with src and no body reports nothing to the
		// JS handler.
		HTMLParserParser p = htmlParser("<head><style>p > a { }</style><SCRIPT type=text/javascript>"
				+ "if (a<b) { var page = 30; }</script>after<script src=x.js></script><script>var x = '</b>';"
				+ "</script>");
		p.setHandler(new HTMLParseHandlerImpl(tagRecorder));
		p.setJsHandler(jsRecorder);
		p.parse();
		assertEquals(Arrays.asList("<head>", "<style>", "</style>", "<SCRIPT type=text/javascript>", "var page = 30",
				"</script>", "/script:after", "<script src=x.js>", "</script>", "<script>", "var x = </b>", "</script>"),
				events);
	}

	@Test
	public void declarationsAndAssignmentsAnywhereInTheScript() throws Exception {
		// Trace: the inner var inside the function is reported before f, whose value is the
		// function's source. "var none" has no value and reports nothing. Assignments come out as
		// token lists. The comparisons and "z += 4" report nothing. The comment is left out of q's
		// tokens.
		runScript("var page = 30, dir = \"a/b/\", gs = '.jpg', f = function (s) { var inner = s.length; return s; };\n"
				+ "var none, neg = -1;\n"
				+ "ServerList[0]=\"http://a/\";\n"
				+ "pics[0]=new Array(\"http://c/1.jpg\",200,133,\"01\");\n"
				+ "a.b = c ? d : e\n"
				+ "x = 1\n"
				+ "if (x == 2 || y === 3) { z += 4; w = [1, 2]; }\n"
				+ "for (var i = 0; i < 3; i++) {}\n"
				+ "q = { k: 1, m: /* note */ 2 }");
		assertEquals(Arrays.asList("var page = 30", "var dir = a/b/", "var gs = .jpg", "var inner = s.length",
				"var f = function (s) { var inner = s.length; return s; }", "var neg = -1",
				"assign [ServerList, [, 0, ]] = [\"http://a/\"]",
				"assign [pics, [, 0, ]] = [new, Array, (, \"http://c/1.jpg\", ,, 200, ,, 133, ,, \"01\", )]",
				"assign [a, ., b] = [c, ?, d, :, e]", "assign [x] = [1]", "assign [w] = [[, 1, ,, 2, ]]",
				"var i = 0", "assign [q] = [{, k, :, 1, ,, m, :, 2, }]"), events);
	}

	@Test
	public void aRegexLiteralIsReadWholeAndTheScriptGoesOnAfterIt() throws Exception {
		// The regex literal with quotes inside it is read as one token, so the quotes do not open
		// a string and the lines after it still parse.
		runScript("function clean(s) { return s.replace(/[\"|']/g, \"\"); }\nvar page = 12;\n"
				+ "t = s.split(/\\//)\nvar dir = 'd/';");
		assertEquals(Arrays.asList("var page = 12", "assign [t] = [s, ., split, (, /\\//, )]", "var dir = d/"),
				events);
	}

	@Test
	public void aSlashAfterAnOperandIsDivision() throws Exception {
		// A slash after a name, a number or a closing parenthesis is division, so each value keeps
		// its whole expression.
		runScript("var half = page / 2, third = (a + b) / 3 / c;\nvar q = \"x\";");
		assertEquals(Arrays.asList("var half = page / 2", "var third = (a + b) / 3 / c", "var q = x"), events);
	}

	@Test
	public void malformedMarkupAndScriptsArePassedOver() throws Exception {
		// Trace: "<3" stays text. The quote that never closes takes in "<b" as a valueless
		// attribute. "<br / >" is still br. The nameless "=x" attribute is dropped. The unclosed
		// comment ends the input after "d".
		HTMLParserParser p = htmlParser("<p>a <3 b</p><a href=\"x\" <b>c</b> <br / ><a =x>d<!-- open");
		p.setHandler(new HTMLParseHandlerImpl(tagRecorder));
		p.parse();
		assertEquals(Arrays.asList("<p>", "p:a <3 b", "</p>", "<a href=x <b=null>", "a:c", "</b>", "/b: ",
				"<br>", "<a>", "a:d"), events);

		events.clear();
		// The stray } and ) are skipped. b's unclosed bracket makes its value run to the end of
		// input, so b is reported last, after c.
		runScript("var a = 1; } ) var b = [1, 2; if (x { var c = 'open");
		assertEquals(Arrays.asList("var a = 1", "var c = open", "var b = [1, 2; if (x { var c = 'open"), events);

		events.clear();
		HTMLDomParserParser d = domParser("<div class=a><span>x</span><a href=\"y");
		d.setHandler(new PathRecorder());
		d.parse();
		// An attribute quote left open at the end cuts the input short, but the events before it
		// are still reported in order.
		assertEquals(Arrays.asList("open div @/div a", "open span @/div a/span", "text span:x @/div a/span",
				"close span @/div a"), events.subList(0, 4));
	}

	/** Records the events of HTMLParserParser. */
	private class Recorder implements HTMLParseHandler {
		private final String name;

		Recorder(String name) {
			this.name = name;
		}

		public HTMLParseHandler onTagStart(String tagName) {
			events.add(name + " start " + tagName);
			return this;
		}

		public void onAttribute(String tagName, String attr, String value) {
			events.add(name + " attr " + tagName + " " + attr + "=" + value);
		}

		public HTMLParseHandler onTagEnd(String tagName) {
			events.add(name + " end " + tagName);
			return null;
		}

		public HTMLParseHandler onCloseTag(String tagName) {
			events.add(name + " close " + tagName);
			return null;
		}

		public void onText(String text) {
			events.add(name + " text " + text);
		}
	}

	/** Records the tags of HTMLDomParserParser with currPath, and the text after each tag. */
	private class PathRecorder extends AbstractDomHandler implements HTMLTextHandler {
		public HTMLTextHandler onOpenTag(String tagName, Map<String, String> attr) {
			String a = tagName.equalsIgnoreCase("img") ? " " + new java.util.TreeMap<String, String>(attr) : "";
			events.add("open " + tagName + " @" + currPath + a);
			return this;
		}

		/**
		 * Returns null, so text after a close tag is not recorded.
		 */
		public HTMLTextHandler onCloseTag(String tagName) {
			events.add("close " + tagName + " @" + currPath);
			return null;
		}

		public void handleText(String lastTagName, String text) {
			events.add("text " + lastTagName + ":" + text + " @" + currPath);
		}
	}
}
