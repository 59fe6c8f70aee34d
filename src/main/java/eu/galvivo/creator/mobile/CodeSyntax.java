/*
 * Turns chat-style text into an ordered list of plain and fenced code parts, and scans a code part
 * into highlight tokens for one language. Both paths first normalise a language name through
 * language, which lowercases it, strips it and resolves aliases. EXT then decides both the save
 * extension and which languages get tokens at all, while KEYS supplies the keyword sets. All three
 * maps are filled once in the static block and only read afterwards. parts and tokens share no
 * state; a code Part's text and language fit the arguments of tokens directly.
 */
package eu.galvivo.creator.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Syntax analysis for code blocks: splits fenced blocks from plain text and finds highlight tokens. */
public final class CodeSyntax {
    /**
     * One segment from parts. Code blocks carry the canonical language and lose their fence lines,
     * plain segments always use "text", and complete is false only for a code block still open
     * when the input ends.
     */
    public static final class Part {
        public final boolean code; public final String text; public final String language; public final boolean complete;
        Part(boolean c,String t,String l,boolean n){code=c;text=t;language=l;complete=n;}
    }
    /**
     * A highlight span as half-open offsets into the scanned string, with kind "comment",
     * "string", "number", "keyword", "function" or "variable".
     */
    public static final class Token {
        public final int start,end; public final String kind;
        Token(int s,int e,String k){start=s;end=e;kind=k;}
    }

    /**
     * Maps alternate spellings, already lowercased and stripped by language, to the canonical
     * names used as keys in EXT and KEYS.
     */
    private static final Map<String,String> ALIASES=new HashMap<>();
    /**
     * Maps a canonical language to a file extension; tokens also treats a missing entry here as
     * "do not highlight".
     */
    private static final Map<String,String> EXT=new HashMap<>();
    private static final Map<String,Set<String>> KEYS=new HashMap<>();
    /**
     * Group 1 is the fence run, whose first character and length set the closing rule. Group 2 is
     * the first word of the info string, stopping at whitespace or a backtick, so "```py title"
     * yields "py".
     */
    private static final Pattern OPEN=Pattern.compile("^ {0,3}(`{3,}|~{3,})([^\\s`]*)[^\\r\\n]*$");
    /**
     * Hex is tried first, so "0x1F" becomes one number rather than "0" followed by the name "x1F";
     * decimals allow one fraction and an exponent, as in "3.5e-2".
     */
    private static final Pattern NUMBER=Pattern.compile("(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)");
    private static final Pattern NAME=Pattern.compile("[A-Za-z_$][\\w$]*");

    static {
        for (String a : "py:python python3:python js:javascript jsx:javascript ts:typescript tsx:typescript ps1:powershell pwsh:powershell sh:bash shell:bash cxx:cpp c++:cpp cs:csharp c#:csharp yml:yaml htm:html luau:lua gd:gdscript kt:kotlin".split(" ")) { String[] p=a.split(":"); ALIASES.put(p[0],p[1]); }
        for (String a : "python:py javascript:js typescript:ts powershell:ps1 bash:sh cpp:cpp c:c csharp:cs java:java kotlin:kt json:json yaml:yaml html:html xml:xml css:css sql:sql lua:lua gdscript:gd rust:rs go:go text:txt".split(" ")) { String[] p=a.split(":"); EXT.put(p[0],p[1]); }
        words("python","and as assert async await break class continue def del elif else except False finally for from global if import in is lambda None nonlocal not or pass raise return True try while with yield");
        words("javascript","async await break case catch class const continue debugger default delete do else export extends false finally for from function if import in instanceof let new null of return static super switch this throw true try typeof undefined var void while with yield");
        words("powershell","begin break catch class continue data define do dynamicparam else elseif end enum exit filter finally for foreach from function if in param process return switch throw trap try until using var while workflow");
        words("bash","if then else elif fi for while until do done case esac function in select time export local readonly return");
        words("cpp","alignas alignof auto bool break case catch char class const constexpr continue default delete do double else enum explicit extern false float for friend if inline int long namespace new noexcept nullptr operator private protected public register return short signed sizeof static struct switch template this throw true try typedef typename union unsigned using virtual void volatile wchar_t while");
        words("csharp","abstract as async await base bool break byte case catch char checked class const continue decimal default delegate do double else enum event explicit extern false finally fixed float for foreach get if implicit in int interface internal is lock long namespace new null object operator out override params private protected public readonly ref return sbyte sealed set short sizeof stackalloc static string struct switch this throw true try typeof uint ulong unchecked unsafe ushort using value var virtual void volatile while yield");
        words("java","abstract assert boolean break byte case catch char class const continue default do double else enum extends final finally float for if implements import instanceof int interface long native new null package private protected public return short static strictfp super switch synchronized this throw throws transient true false try void volatile while");
        words("kotlin","abstract actual annotation as break by catch class companion const constructor continue data delegate do else enum expect external false final finally for fun get if import in infix init inline inner interface internal is lateinit null object open operator out override package private protected public return sealed set super suspend this throw true try typealias val var vararg when where while");
        words("sql","select from where insert into values update set delete create alter drop table database index join left right inner outer on group by having order asc desc limit offset union all distinct null true false and or not is like in exists as primary key foreign references constraint begin commit rollback");
        words("lua","and break do else elseif end false for function goto if in local nil not or repeat return then true until while");
        words("json","true false null");
        words("gdscript","and as assert await break breakpoint class class_name const continue elif else enum extends false for func if in is match not null or pass preload return self signal static super true var while yield");
        words("rust","as async await break const continue crate dyn else enum extern false fn for if impl in let loop match mod move mut pub ref return self Self static struct super trait true type unsafe use where while");
        words("go","break case chan const continue default defer else fallthrough for func go goto if import interface map package range return select struct switch type var true false nil");
        // c shares the very same set object as cpp. typescript gets its own copy of the javascript
        // words before its extras are added, so the javascript set stays unchanged.
        KEYS.put("c",KEYS.get("cpp")); KEYS.put("typescript",new HashSet<>(KEYS.get("javascript"))); KEYS.get("typescript").addAll(Arrays.asList("abstract any as boolean declare enum implements interface keyof namespace never number private protected public readonly string type unknown".split(" ")));
    }
    private CodeSyntax() {}
    private static void words(String language,String list){ KEYS.put(language,new HashSet<>(Arrays.asList(list.split(" ")))); }

    /**
     * Only a-z, 0-9 and "+#_-" survive, so "C#" becomes "c#" and then csharp. Null, or a value
     * with nothing left, maps to "text"; unknown names pass through lowercased and capped at 30
     * characters.
     */
    public static String language(String value){ String v=value==null?"text":value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9+#_-]",""); if(v.length()>30)v=v.substring(0,30); return ALIASES.containsKey(v)?ALIASES.get(v):(v.isEmpty()?"text":v); }
    /**
     * Names without an entry fall back to "txt"; for example, "rb" gives "txt".
     */
    public static String extension(String value){ String l=language(value); return EXT.containsKey(l)?EXT.get(l):"txt"; }

    /**
     * Lines are cut with their newline kept, so the text is rebuilt exactly, and fence lines
     * themselves are dropped. Example: "a\n```py\nx=1\n```\nb" yields plain "a\n", complete python
     * code "x=1\n" and plain "b". Empty input gives an empty list.
     */
    public static List<Part> parts(String text){
        ArrayList<Part> out=new ArrayList<>(); StringBuilder plain=new StringBuilder(), code=new StringBuilder(); String fence=""; int flen=0; String lang="text"; int i=0;
        while(i<text.length()){ int nl=text.indexOf('\n',i); if(nl<0)nl=text.length(); else nl++; String line=text.substring(i,nl); String body=line.replaceFirst("\\r?\\n$",""); i=nl;
            // Pending plain text is flushed before the block starts, so parts stay in input order.
            // Only the fence character and length are kept, because a closing line needs the same
            // character repeated at least as many times, with at most three leading spaces.
            if(fence.isEmpty()){ Matcher m=OPEN.matcher(body); if(m.matches()){ if(plain.length()>0){out.add(new Part(false,plain.toString(),"text",true));plain.setLength(0);} flen=m.group(1).length(); lang=language(m.group(2)); code.setLength(0); fence=m.group(1).substring(0,1);} else plain.append(line); }
            else { Pattern close=Pattern.compile("^ {0,3}"+fence+"{"+flen+",}\\s*$"); if(close.matcher(body).matches()){ out.add(new Part(true,code.toString(),lang,true)); fence=""; } else code.append(line); }
        }
        // An unclosed fence still emits its collected code, marked incomplete, so text cut off
        // inside a block still yields its code.
        if(!fence.isEmpty()) out.add(new Part(true,code.toString(),lang,false));
        if(plain.length()>0) out.add(new Part(false,plain.toString(),"text",true));
        return out;
    }

    /**
     * Scans left to right and applies the first matching rule at each position: markup comment,
     * block comment, line comment, string, number, then name. A matched span is skipped whole, and
     * an unmatched character advances by one.
     */
    public static List<Token> tokens(String value,String requested){
        // "text", any language without an EXT entry, and input over 500000 characters all return
        // no tokens.
        String lang=language(requested); ArrayList<Token> out=new ArrayList<>(); if(!EXT.containsKey(lang)||lang.equals("text")||value.length()>500000)return out;
        Set<String> kw=KEYS.containsKey(lang)?KEYS.get(lang):Collections.emptySet(); boolean hash=Arrays.asList("python","powershell","bash","yaml","gdscript").contains(lang), dash=Arrays.asList("sql","lua").contains(lang); boolean markup=lang.equals("html")||lang.equals("xml");
        int i=0; while(i<value.length()){ char c=value.charAt(i); int end=i+1; String kind="";
            // An unclosed comment runs to the end of the value. Strings open on a double quote, a
            // single quote or a backtick, and python also accepts triple quotes. A backslash skips
            // the next character, and an unclosed string, or a backslash at the very end, is
            // clamped to the value's length.
            if(markup&&value.startsWith("<!--",i)){int q=value.indexOf("-->",i+4); end=q<0?value.length():q+3; kind="comment";}
            else if(value.startsWith("/*",i)){int q=value.indexOf("*/",i+2); end=q<0?value.length():q+2; kind="comment";}
            else if((hash&&c=='#')||(dash&&value.startsWith("--",i))||(!hash&&!dash&&!markup&&value.startsWith("//",i))){int q=value.indexOf('\n',i); end=q<0?value.length():q; kind="comment";}
            else if(c=='"'||c=='\''||c=='`'){String delim=String.valueOf(c); if(lang.equals("python")&&value.startsWith(delim+delim+delim,i))delim+=delim+delim; end=i+delim.length(); while(end<value.length()){if(value.charAt(end)=='\\'){end+=2;continue;} if(value.startsWith(delim,end)){end+=delim.length();break;} end++;} end=Math.min(end,value.length()); kind="string";}
            else { Matcher num=NUMBER.matcher(value).region(i,value.length()); Matcher name=NAME.matcher(value).region(i,value.length());
                // sql words are lowercased before lookup, because its list is lowercase. Keywords
                // win over the call check, so "if (" stays a keyword. Otherwise a name followed,
                // after any whitespace, by "(" is a function, as in "print (x)", and one starting
                // with "$" is a variable. Other names yield no token but are still skipped whole,
                // so digits inside "x1" never become numbers.
                if(num.lookingAt()){end=num.end(); kind="number";} else if(name.lookingAt()){end=name.end(); String w=value.substring(i,end); String test=lang.equals("sql")?w.toLowerCase(Locale.ROOT):w; int j=end; while(j<value.length()&&Character.isWhitespace(value.charAt(j)))j++; kind=kw.contains(test)?"keyword":(j<value.length()&&value.charAt(j)=='(')?"function":(c=='$'?"variable":"");}
            }
            // Only spans with a kind are recorded; the others still move i to end.
            if(end>i){ if(!kind.isEmpty())out.add(new Token(i,end,kind)); i=end; } else i++; }
        return out;
    }
}
