/*
 * Builds the Lucene analyzer used for the log text: it splits text only at whitespace and
 * lower-cases every token, so that matching ignores case.
 */
package oracle.rat.tfa.receiver;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.util.Version;

/**
 * Splits text at whitespace and lower-cases each token, so searches ignore case.
 */
public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer {

    private final Version matchVersion;

    public CaseInsensitiveWhitespaceAnalyzer(Version matchVersion) {
        this.matchVersion = matchVersion;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
        Tokenizer source = new WhitespaceTokenizer(matchVersion, reader);
        // The filter wraps the tokenizer, so "ERR-600" stays one token and becomes "err-600";
        // hyphens and other punctuation never split a token.
        return new TokenStreamComponents(source, new LowerCaseFilter(matchVersion, source));
    }
}
