/*
 * Writes a small line-level index from two hosts' sample alert logs once for the whole class. Each
 * test then drives SearchFilesNew.main with command-line options and a scripted stdin, and
 * captures stdout. It parses the printed JSON lines to check hit counts, paging, context, filters,
 * facets, grouping, batch and interactive modes. SearchFilesNew keeps its time bounds and groupby
 * in static fields, and these are reset before every test. Runs that end in System.exit are
 * started in a child JVM instead.
 */
package oracle.rat.tfa.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test searches an index that the stand-in LogIndexer writes from samples/. */
public class SearchFilesNewTest {

    /**
     * As a class rule, the folder is created once before writeIndex and deleted after the last
     * test, so every test searches the same index.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static String index, tindex, output;
    /**
     * These paths are absolute because the indexer stores absolute paths as Filepath facet values,
     * and the groupby test compares its groups with them.
     */
    static final String LOG1 = new File("samples/host1/alert_orcl1.log").getAbsolutePath();
    static final String LOG2 = new File("samples/host2/alert_orcl2.log").getAbsolutePath();

    @BeforeClass
    public static void writeIndex() throws Exception {
        // English month names are needed, because the Time facet is expected to print labels such
        // as "Dec 2014".
        Locale.setDefault(Locale.ENGLISH);
        index = tmp.newFolder("index").getPath();
        tindex = tmp.newFolder("taxo").getPath();
        output = new File(tmp.getRoot(), "out.json").getPath();
        // Both runs append to the same index and taxonomy folders. host2 indexes two files, so
        // alert_orcl2.log.1 shows up as a separate Filename.
        LogIndexer.main(new String[] {index, tindex, "host1", "orcl", "orcl1", "alert", LOG1});
        LogIndexer.main(new String[] {index, tindex, "host2", "orcl", "orcl2", "alert", LOG2, LOG2 + ".1"});
    }

    @Before
    public void resetStatics() {
        // The bounds are 17-digit yyyyMMddHHmmss-plus-milliseconds values, the same form the
        // indexer stores. Resetting them here undoes a test that raises the minimum, so the result
        // does not depend on test order.
        SearchFilesNew.setmin(20110101000000000L);
        SearchFilesNew.setmax(20160101000000000L);
        SearchFilesNew.groupby = "";
    }

    /**
     * Unlike Runnable, this interface lets the lambdas passed to capture throw checked exceptions
     * from main.
     */
    interface Action {
        void run() throws Exception;
    }

    /** Runs main with the index options before args and stdin as standard input; returns stdout. */
    static String run(String stdin, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-index", index, "-tindex", tindex, "-output", output));
        all.addAll(Arrays.asList(args));
        return capture(stdin, () -> SearchFilesNew.main(all.toArray(new String[0])));
    }

    static String capture(String stdin, Action action) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        InputStream oldIn = System.in;
        // Autoflush and UTF-8 on both streams make sure that everything main prints ends up in the
        // buffer and decodes the same way.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        try {
            action.run();
        } finally {
            System.setOut(oldOut);
            System.setIn(oldIn);
        }
        return out.toString("UTF-8");
    }

    /** The JSON objects printed, in order. */
    static List<JsonObject> json(String out) {
        List<JsonObject> list = new ArrayList<>();
        // Prompts and count lines are skipped, so each JSON page must be printed on a single line
        // starting with "{" to be parsed.
        for (String line : out.split("\n")) {
            if (line.startsWith("{")) {
                list.add(Json.createReader(new StringReader(line)).readObject());
            }
        }
        return list;
    }

    /** One field of each result, joined by commas. */
    static String results(JsonObject page, String field) {
        List<String> values = new ArrayList<>();
        for (JsonValue r : page.getJsonArray("Results")) {
            // getString throws ClassCastException if a value is not a JSON string, so numbers such
            // as Linenumber are expected to be printed as strings.
            values.add(((JsonObject) r).getString(field));
        }
        return String.join(",", values);
    }

    /** The Facets entry of one dimension, as JSON text, or null when it is absent. */
    static String facet(JsonObject page, String dim) {
        for (JsonValue f : page.getJsonArray("Facets")) {
            if (((JsonObject) f).getString("Facet").equals(dim)) {
                // If the entry exists but has no "values", String.valueOf gives the text "null"
                // rather than null.
                return String.valueOf(((JsonObject) f).get("values"));
            }
        }
        return null;
    }

    @Test
    public void searchPagesWithContextInsideTheWindow() throws Exception {
        // The window covers only 2015, and with one hit per page, page 2 holds the second hit.
        String out = run("", "-query", "ERR-600", "-fromtime", "20150101000000000", "-totime", "20151231235959999",
                "-paging", "1", "-pageNum", "2", "-context", "3");
        assertTrue(out.contains("3 total matching documents"));
        JsonObject page = json(out).get(0);
        assertEquals(1, page.getInt("Hits"));
        assertEquals("3,4,5", results(page, "Linenumber"));
        assertEquals("alert_orcl2.log,alert_orcl2.log,alert_orcl2.log", results(page, "Filename"));

        // The bound is set directly and not by option; resetStatics puts it back for the next
        // test.
        SearchFilesNew.setmin(20150101000000000L);
        out = run("", "-query", "starting", "-paging", "5");
        assertEquals("alert_orcl2.log.1", results(json(out).get(0), "Filename"));
        // A whitespace-only query is expected to print no JSON page at all.
        assertTrue(json(run("", "-query", " ")).isEmpty());
    }

    @Test
    public void filterKeepsTheListedValuesOfAField() throws Exception {
        String out = run("", "-query", "2015", "-fq", "Filename=alert_orcl1.log,alert_orcl2.log.1", "-paging", "20");
        assertTrue(out.contains("7 total matching documents"));
        String names = results(json(out).get(0), "Filename");
        assertEquals(7, names.split(",").length);
        // The pattern matches alert_orcl2.log only when a comma or the end follows it, so the
        // allowed alert_orcl2.log.1 does not trigger a failure.
        assertFalse(names.matches(".*alert_orcl2.log(,.*|$)"));
    }

    @Test
    public void facetsCountMonthsAndDimensions() throws Exception {
        JsonObject page = json(run("", "-query", "err", "-fsearch", "-fromtime", "20141201000000000",
                "-totime", "20151231235959999")).get(0);
        // Every month of the window is expected in order, including empty months. The monthly
        // counts add up to 5, which matches host2's 3 plus host1's 2.
        assertEquals("[{\"Dec 2014\":\"0\"},{\"Jan 2015\":\"1\"},{\"Feb 2015\":\"1\"},{\"Mar 2015\":\"0\"},"
                + "{\"Apr 2015\":\"0\"},{\"May 2015\":\"1\"},{\"Jun 2015\":\"1\"},{\"Jul 2015\":\"0\"},"
                + "{\"Aug 2015\":\"0\"},{\"Sep 2015\":\"1\"},{\"Oct 2015\":\"0\"},{\"Nov 2015\":\"0\"},"
                + "{\"Dec 2015\":\"0\"}]", facet(page, "Time"));
        // Values are expected in descending order of count: host2 with 3 comes before host1 with
        // 2.
        assertEquals("[{\"host2\":\"3\"},{\"host1\":\"2\"}]", facet(page, "Hostname"));
        assertEquals("[{\"orcl\":\"5\"}]", facet(page, "Database"));
        assertEquals("[{\"orcl2\":\"3\"},{\"orcl1\":\"2\"}]", facet(page, "Instance"));
        assertEquals("[{\"alert\":\"5\"}]", facet(page, "Filetype"));
    }

    @Test
    public void groupByMovesTheDimensionToGroups() throws Exception {
        JsonObject page = json(run("", "-query", "err", "-fsearch", "-groupby", "Filepath", "-paging", "2")).get(0);
        assertEquals("[{\"" + LOG2 + "\":\"3\"},{\"" + LOG1 + "\":\"2\"}]", page.get("Groups").toString());
        // A dimension chosen with -groupby is expected to leave Facets and appear only under
        // Groups, so facet returns null here.
        assertEquals(null, facet(page, "Filepath"));

        page = json(run("", "-query", "err", "-fsearch", "-groupby", "Hostname", "-paging", "2")).get(0);
        assertEquals("[{\"host2\":\"3\"},{\"host1\":\"2\"}]", page.get("Groups").toString());
        assertEquals(null, facet(page, "Hostname"));

        page = json(run("", "-query", "nomatch", "-fsearch", "-groupby", "Hostname")).get(0);
        // A query with no hits still yields a Groups array, but an empty one.
        assertEquals(0, page.getJsonArray("Groups").size());
    }

    @Test
    public void batchQueriesEachGetTheirOwnFacets() throws Exception {
        File queries = tmp.newFile("queries.txt");
        Files.write(queries.toPath(), "orcl1\norcl2\n\nerr\n".getBytes(StandardCharsets.UTF_8));
        List<JsonObject> pages = json(run("", "-queries", queries.getPath(), "-fsearch", "-paging", "5"));
        // Only two pages are expected, so the empty line ends the batch and "err" after it is
        // never searched.
        assertEquals(2, pages.size());
        // Each query gets its own counts: orcl1 matches two lines, all of them on host1.
        assertEquals("[{\"host1\":\"2\"}]", facet(pages.get(0), "Hostname"));
        assertEquals("[{\"host2\":\"2\"}]", facet(pages.get(1), "Hostname"));
    }

    @Test
    public void interactivePromptsAndPages() throws Exception {
        // After err, the lines n, y and q answer the paging prompts. orcl2 is a second query, and
        // the final empty line ends input. That gives three query prompts, two pages for err and
        // one for orcl2.
        String out = run("err\nn\ny\nq\norcl2\n\n", "-paging", "2");
        assertEquals(3, out.split("Enter query:", -1).length - 1);
        assertTrue(out.contains("Collect more (y/n) ?"));
        List<JsonObject> pages = json(out);
        assertEquals(3, pages.size());
        assertEquals("alert_orcl2.log,alert_orcl1.log", results(pages.get(0), "Filename"));
        assertEquals("4,6", results(pages.get(1), "Linenumber"));
        assertEquals("alert_orcl2.log.1,alert_orcl2.log.1", results(pages.get(2), "Filename"));
    }

    @Test
    public void rawListsNoLinesAndRepeatTimes() throws Exception {
        String out = run("", "-query", "err", "-raw", "-repeat", "3", "-paging", "5");
        // (?s) lets "." match newlines, so the timing line may appear anywhere in the output.
        assertTrue(out.matches("(?s).*\nTime: \\d+ms\n.*"));
        // With -raw, hits are counted but no result lines are listed.
        assertEquals(0, json(out).get(0).getJsonArray("Results").size());
    }

    @Test
    public void timeSpanSkipsPrefixTerms() throws Exception {
        // LongField indexes each Time as several prefix-coded terms at lower precision. The
        // expected bounds are real full timestamps, so only full-precision terms may count.
        assertTrue(run("", "-fsearch3", "-query", "").contains("min:20141230235959000 max:20151224180000000"));
    }

    @Test
    public void descendingSortKeepsEveryHitOfAFile() throws Exception {
        String out = run("", "-query", "err", "-sort", "sort_td", "-paging", "3", "-fq", "Filename=alert_orcl2.log");
        // Sorting by descending time is expected to keep all three hits of the one file, latest
        // first.
        assertEquals("6,4,1", results(json(out).get(0), "Linenumber"));
    }

    @Test
    public void outputFileHoldsThePrintedJson() throws Exception {
        String out = run("", "-query", "err", "-paging", "2");
        String written = new String(Files.readAllBytes(new File(output).toPath()), StandardCharsets.UTF_8);
        // JsonObject equality compares mappings, so the file must hold the same content as the
        // first printed page, whatever its formatting.
        assertEquals(json(out).get(0), Json.createReader(new StringReader(written)).readObject());
    }

    @Test
    public void callersBuildAndPrintJson() throws Exception {
        JsonArrayBuilder facets = Json.createArrayBuilder();
        SearchFilesNew.addToFacetJsonArray(facets, "Hostname", "host1");
        String out = capture("", () -> SearchFilesNew.writeToJsonFile(facets));
        // The facet pair is added as one object, and writeToJsonFile prints the array under a
        // Results key.
        assertEquals("{\"Results\":[{\"Hostname\":\"host1\"}]}", out.trim());
    }

    /** main calls System.exit here, so these run in a child JVM. */
    static Process child(String... args) throws Exception {
        // The child uses the same java binary and classpath, so SearchFilesNew and its libraries
        // resolve exactly as they do in the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), SearchFilesNew.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so usage and error messages are both read from
        // getInputStream after the child exits.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.waitFor();
        return p;
    }

    @Test
    public void usageAndBadPaging() throws Exception {
        Process p = child("-h");
        assertEquals(0, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("Usage:"));
        // A page size of 0 is expected to be rejected with exit status 1.
        p = child("-paging", "0");
        assertEquals(1, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("There must be at least 1 hit per page."));
    }
}
