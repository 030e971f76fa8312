/*
 * Wraps selected text inside an HTML body in <mark> elements and returns the rebuilt document.
 * processHighlights serializes the body, strips old mark tags and passes each highlight to
 * applyHighlight. applyHighlight first looks for the highlight verbatim; if the content length
 * does not change, it falls back to a word-by-word search that splits the markup into tag, comment
 * and text tokens. Each run of highlight words is marked inside the text token holding it,
 * anchored where possible to the tag just before it. Every replacement is a quoted replaceFirst,
 * so each one marks only the first occurrence it finds.
 */
package com.mirero.articlereader.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mirero.articlereader.exceptions.IllegalHighlightException;
import com.mirero.articlereader.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Util class to highlight required selections in html
 */
public class HighlightsUtil {

    /**
     * Log tag passed to Utils.printErrorInLog when a highlight is rejected.
     */
    public static final String TAG = "HighlightsUtil";

    /**
     * Together the two tags add 13 characters, and applyHighlight relies on that length change to
     * tell whether a match happened; clearMarkedTag removes only these exact forms.
     */
    public static final String MARK_OPEN_TAG = "<mark>";
    public static final String MARK_CLOSE_TAG = "</mark>";

    /**
     * Used with Pattern.matches, so the whole token must be one comment; '.' does not cross line
     * breaks, so a comment spanning lines does not match.
     */
    public static final String PATTERN_HTML_COMMENT = "<!--.*-->";
    /**
     * Whole-token match for a tag: quoted attribute values may contain '>', and the first unquoted
     * '>' must end the token.
     */
    public static final String PATTERN_HTML_TAG = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";


    /**
     * Only the body receives marks, and a new Document is parsed and returned. A highlight that
     * throws IllegalHighlightException is logged and removed from the given list, so that list
     * must support Iterator.remove and afterwards holds only the accepted highlights.
     */
    public static Document processHighlights(Document doc, List<String> highlights) {
        String headContent = doc.head().toString();
        String bodyContent = doc.body().toString();

        // Old marks are stripped first, so a repeated run does not nest marks and the searches see
        // plain text.
        bodyContent = clearMarkedTag(bodyContent);
        Iterator<String> iterator = highlights.iterator();
        while (iterator.hasNext()) {
            String currentHighlight = iterator.next();
            try {
                bodyContent = applyHighlight(bodyContent, currentHighlight);
            } catch (IllegalHighlightException e) {
                Utils.printErrorInLog(TAG, e);
                iterator.remove();
            }
        }

        // Concatenating the serialized head and body and reparsing them yields a fresh document.
        return Jsoup.parse(headContent + bodyContent);
    }

    private static String clearMarkedTag(String content) {
        return content.replace(MARK_CLOSE_TAG, "").replace(MARK_OPEN_TAG, "");
    }

    /**
     * Both strings are cleaned before matching, so the returned content is the cleaned form, with
     * marks added only if a match was found.
     */
    public static String applyHighlight(@NonNull String content, String highlight) throws IllegalHighlightException {
        return applyHighlight(content, highlight, true);
    }

    private static String applyHighlight(@NonNull String content, String highlight, boolean isTextNeedToBeCleared) throws IllegalHighlightException {
        if (isTextNeedToBeCleared) {
            highlight = cleanText(highlight);
            content = cleanText(content);
        }

        // A single-token match only inserts a mark pair, so an unchanged length means nothing was
        // marked.
        int oldContentLength = content.length();

        String applyFirstCheckRes = getHtmlWithHighlightForSelectionInTheSameTag(content, highlight);

        // unchanged length means the selection was not found inside a single element
        if (oldContentLength == applyFirstCheckRes.length()) {
            return getHtmlWithHighlightForSelectionInMoreThanOneTag(applyFirstCheckRes, highlight);
        }
        return applyFirstCheckRes;
    }

    /**
     * Example: in "<p>Hello big</p><p>world now</p>" with highlight "big world", the token "Hello
     * big" ends with "big" and the next text token starts with "world", so "big" is marked without
     * an anchor. Then "world" is marked using the anchor "<p>", giving "<p>Hello
     * <mark>big</mark></p><p><mark>world</mark> now</p>". The tokens come from the unmarked
     * content, while content itself changes after each replacement.
     */
    private static String getHtmlWithHighlightForSelectionInMoreThanOneTag(@NonNull String content, String highlight) throws IllegalHighlightException {
        ArrayList<String> arrayOfElements = getArrayOfElements(content);
        String[] wordsFromHighlight = getWords(highlight);
        String firstReplacedWord;
        // Index of the first highlight word not yet marked; it advances only after a replacement,
        // so the words are matched in order.
        int k = 0;
        StringBuilder preHighlightPart;
        for (int i = 0; i < arrayOfElements.size(); i++) {
            String word = arrayOfElements.get(i);
            if (Pattern.matches(PATTERN_HTML_TAG, word) || Pattern.matches(PATTERN_HTML_COMMENT, word)) {
                continue;
            }
            // Placed after the tag check, so the loop stops at the first text token once all words
            // are marked.
            if (k == wordsFromHighlight.length) break;
            if (!word.contains(removeLastPunctuation(wordsFromHighlight[k]))) {
                continue;
            }
            firstReplacedWord = "";
            preHighlightPart = new StringBuilder();
            // Grows the phrase one word at a time from word k; the first word the token no longer
            // contains breaks out, and the next token is tried with the same k.
            for (int j = k; j < wordsFromHighlight.length; j++) {
                preHighlightPart.append(" ");
                preHighlightPart.append(wordsFromHighlight[j]);
                // Drops the leading space added before the first word.
                String wordsWithSpace = preHighlightPart.toString().replaceFirst(" ", "");
                boolean isEndOfElement = false;

                if (word.contains(removeLastPunctuation(wordsWithSpace))) {
                    if (j != wordsFromHighlight.length - 1) {
                        // A phrase that neither equals the whole token nor ends it cannot continue
                        // into another token, so the next word is added instead.
                        if (!isItFullPhrase(word, wordsWithSpace)) {
                            isEndOfElement = isEndOfElement(word, wordsWithSpace);
                            if (!isEndOfElement) continue;
                        }
                        // The next text token must start with the following highlight word;
                        // otherwise a longer phrase is tried in this token.
                        if (!isNextNotTagElementStartsWith(arrayOfElements, i, wordsFromHighlight[j + 1]))
                            continue;
                    }
                    // If the phrase ends the token there is no anchor, and the first occurrence
                    // anywhere is marked; otherwise the previous token is the anchor, which is
                    // kept only if it is a tag or comment. A phrase equal to the whole token marks
                    // the token text including its whitespace.
                    if (i > 0) {
                        if (isEndOfElement) {
                            firstReplacedWord = "";
                        } else {
                            firstReplacedWord = arrayOfElements.get(i - 1);
                        }
                        if (!isItFullPhrase(word, wordsWithSpace)) {
                            word = wordsWithSpace;
                        }
                        content = getHtmlWithHighlightForSelectionInTheSameTag(content, firstReplacedWord, word);
                    } else {
                        // The first token has no previous token to use as an anchor.
                        content = getHtmlWithHighlightForSelectionInTheSameTag(content, wordsWithSpace);
                    }
                    k = j + 1;
                    break;
                } else {
                    break;
                }
            }
        }

        return content;
    }

    /**
     * Both strings ignore whitespace and trailing punctuation: "Hello big." and "big" become
     * "Hellobig" and "big", lastIndexOf gives 5, and 5 + 3 = 8 equals the length, so the result is
     * true.
     */
    private static boolean isEndOfElement(String word, String wordsWithSpace) {
        word = removeSpaces(word);
        wordsWithSpace = removeSpaces(wordsWithSpace);

        word = removeLastPunctuation(word);
        wordsWithSpace = removeLastPunctuation(wordsWithSpace);

        int index = word.lastIndexOf(wordsWithSpace);
        return word.length() == index + wordsWithSpace.length();
    }

    @NonNull
    private static String removeLastPunctuation(String wordsWithSpace) {
        if (wordsWithSpace.length() > 0) {
            if (isItPunctuationSign(wordsWithSpace.substring(wordsWithSpace.length() - 1)) && wordsWithSpace.length() > 1) {
                return removeLastPunctuation(wordsWithSpace.substring(0, wordsWithSpace.length() - 1));
            }
        }
        return wordsWithSpace;
    }

    /**
     * True only for a non-empty string made entirely of the characters accepted by the char
     * overload; any space makes it false.
     */
    private static boolean isItPunctuationSign(String str) {
        if (str == null || str.isEmpty()) return false;
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (!isItPunctuationSign(c)) return false;
        }
        return true;
    }

    /**
     * Equality that ignores spaces, newlines, tabs and CRs anywhere, plus trailing punctuation.
     */
    private static boolean isItFullPhrase(String word, String wordsWithSpace) {
        word = removeSpaces(word);
        wordsWithSpace = removeSpaces(wordsWithSpace);

        word = removeLastPunctuation(word);
        wordsWithSpace = removeLastPunctuation(wordsWithSpace);

        return word.equals(wordsWithSpace);
    }

    @NonNull
    private static String removeSpaces(String word) {
        return word.replaceAll(" ", "").replaceAll("\n", "")
                .replaceAll("\t", "").replaceAll("\r", "");
    }

    /**
     * Checks whether the first later token that is neither tag nor comment starts, after trimming,
     * with s. Unless s is itself punctuation, tokens made only of punctuation are skipped too, so
     * a lone "," between tags does not block a match. Returns false if no token qualifies.
     */
    private static boolean isNextNotTagElementStartsWith(ArrayList<String> arrayOfElements, int i, String s) {
        for (int j = i + 1; j < arrayOfElements.size(); j++) {
            String nextElement = arrayOfElements.get(j);
            if (isItPunctuationSign(s)) {
                if (!Pattern.matches(PATTERN_HTML_TAG, nextElement) && !Pattern.matches(PATTERN_HTML_COMMENT, nextElement))
                    return nextElement.trim().startsWith(s);
            } else {
                if (!isItPunctuationSign(nextElement) && !Pattern.matches(PATTERN_HTML_TAG, nextElement)
                        && !Pattern.matches(PATTERN_HTML_COMMENT, nextElement))
                    return nextElement.trim().startsWith(s);
            }
        }
        return false;
    }

    /**
     * Tokens come out in document order: tags, comments and text runs. A whitespace-only text run
     * is dropped when a '<' flushes it, and characters left in the builder after the last '>' are
     * not added.
     */
    private static ArrayList<String> getArrayOfElements(String content) {
        ArrayList<String> elements = new ArrayList<>();
        char[] chars = content.toCharArray();
        StringBuilder element = new StringBuilder();
        boolean isInCommentTag = false;
        for (int i = 0; i < chars.length; i++) {
            char currentChar = chars[i];

            // "<!" starts comment mode, which collects every character until a '-' is directly
            // followed by '>'.
            if (currentChar == '<' && (i < chars.length - 1) && (chars[i + 1] == '!')) {
                if (!isItEmpty(element.toString())) {
                    elements.add(element.toString());
                }
                element = new StringBuilder();
                element.append(currentChar);
                isInCommentTag = true;
            } else if (currentChar == '-' && (i < chars.length - 1) && (chars[i + 1] == '>')) {
                element.append(currentChar);
                element.append(chars[i + 1]);
                if (!isItEmpty(element.toString())) {
                    elements.add(element.toString());
                }
                element = new StringBuilder();
                // Skips the '>' already appended.
                i++;
                isInCommentTag = false;
                continue;
            } else if (isInCommentTag) {
                element.append(currentChar);
            }
            if (isInCommentTag) continue;

            if (currentChar == '<') {
                if (!isItEmpty(element.toString())) {
                    elements.add(element.toString());
                }
                element = new StringBuilder();
                element.append(currentChar);
            } else if (currentChar == '>') {
                element.append(currentChar);
                String temp = element.toString();
                int startIndex = temp.indexOf("<");
                if (startIndex > 0) {
                    temp = temp.substring(startIndex);
                }
                elements.add(temp);
                element = new StringBuilder();
            } else {
                element.append(currentChar);
            }
        }
        return elements;
    }


    /**
     * True for an empty string or one made only of spaces, newlines, tabs and CRs.
     */
    private static boolean isItEmpty(String element) {
        return (element.isEmpty()) ||
                (element.replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r", "").replaceAll(" ", "").isEmpty());
    }

    private static String getHtmlWithHighlightForSelectionInTheSameTag(@NonNull String content, String highlight) throws IllegalHighlightException {
        return getHtmlWithHighlightForSelectionInTheSameTag(content, null, highlight);
    }

    private static String getHtmlWithHighlightForSelectionInTheSameTag(@NonNull String content, @Nullable String replacedWord, String highlight) throws IllegalHighlightException {
        // The highlight is matched as quoted text, so it is checked in that form: an unmatched "("
        // is plain text.
        if (!isPatternCorrect(Pattern.quote(highlight))) {
            throw new IllegalHighlightException("Highlight is invalid: " + highlight);
        }
        try {
            // A non-tag anchor is dropped, so preceding plain text is never part of the search.
            if (replacedWord == null ||
                    !((Pattern.matches(PATTERN_HTML_TAG, replacedWord) || Pattern.matches(PATTERN_HTML_COMMENT, replacedWord)))) {
                replacedWord = "";
            }
            // Pattern and replacement are both quoted, so regex metacharacters, '$' and '\' in the
            // text are literal. With anchor "<p>", the first "<p>world" becomes
            // "<p><mark>world</mark>".
            content = content.replaceFirst(Pattern.quote(replacedWord + highlight),
                    Matcher.quoteReplacement(replacedWord + MARK_OPEN_TAG + highlight + MARK_CLOSE_TAG));
        } catch (IndexOutOfBoundsException ignored) {
        }
        return content;
    }

    private static boolean isPatternCorrect(String pattern) {
        // Compiling is used only to check syntax; the compiled pattern is discarded.
        try {
            Pattern.compile(pattern);
        } catch (PatternSyntaxException exception) {
            return false;
        }
        return true;
    }

    @NonNull
    private static String[] getWords(String content) {
        // Literal backslash escapes such as "\n", real line breaks, tabs and non-breaking spaces
        // all become separators. Runs of spaces are collapsed, so the split gives no empty words
        // unless the input is blank, which yields one empty string.
        content = content.trim()
                .replace("\u00A0", " ")
                .replace("\\n", " ")
                .replace("\n", " ")
                .replace("\\r", " ")
                .replace("\r", " ")
                .replace("\\t", " ")
                .replace("\t", " ");
        content = content.trim();
        content = content.replaceAll(" +", " ");
        return content.split(" ");
    }

    public static String cleanText(String text) {

        // Order matters: "&nbsp;" is replaced before "&amp;", so "&amp;nbsp;" becomes "&nbsp;",
        // not a space.
        text = text.replace("&nbsp;", " ")
                .replace("\u00A0", " ")
                .replace("&amp;", "&")
                .replace("\\t", "\t")
                .replace("\\n", "\n")
                .replace("\\r", "\r")
                .replace("\\\"", "\"");
        text = text.trim();
        // Only runs of spaces collapse; newlines and tabs stay.
        text = text.replaceAll(" +", " ");
        return text;
    }

    /**
     * A character counts as punctuation only if it is in this fixed set.
     */
    private static boolean isItPunctuationSign(char currentChar) {
        return (currentChar == ',') ||
                (currentChar == ';') ||
                (currentChar == ':') ||
                (currentChar == '-') ||
                (currentChar == '„') ||
                (currentChar == '”') ||
                (currentChar == '\'') ||
                (currentChar == '"') ||
                (currentChar == '?') ||
                (currentChar == ')') ||
                (currentChar == '(') ||
                (currentChar == '!') ||
                (currentChar == '[') ||
                (currentChar == ']') ||
                (currentChar == '.');
    }

}
