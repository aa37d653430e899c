import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StarClusteringTest {

	// Five items. The cut is the average of the ten values, 1.9/10 = 0.19, so 0-1 (0.7), 3-4 (0.4)
	// and the four 0.2 links of item 2 pass. Item 2 has the most links; items 0 and 1 have the
	// highest sum (0.9), lower bound (0.252 against 0.223 for 3 and 4, 0.193 for 2) and diagonal
	// of (I - A)^-1 (2.70 against 1.67 for 2 and 1.38 for 3 and 4). Item 4 is only in the second column.
	static final String PAIRS = "x:0 x:1 0.7\nx:0 x:2 0.2\nx:1 x:2 0.2\nx:2 x:3 0.2\nx:2 x:4 0.2\n"
			+ "x:3 x:4 0.4\nx:0 x:3 0\nx:0 x:4 0\nx:1 x:3 0\nx:1 x:4 0\n";
	static final String CATEGORIES = "p x:0 x:1 x:2\nq x:3 x:4\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	String file(String text) throws IOException {
		File f = dir.newFile();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	static String capture(Runnable run) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	void checkMain(String name, Consumer<String[]> main, double p, double r, double f) throws IOException {
		String[] args = { "5", file(PAIRS), "2", file(CATEGORIES) };
		String out = capture(() -> main.accept(args));
		Matcher m = Pattern.compile(name + " threshold: 1 precision: (\\S+) recall: (\\S+) F1: (\\S+) time: \\d+ miliseconds\n")
				.matcher(out);
		assertTrue(out, m.matches());
		assertEquals(p, Float.parseFloat(m.group(1)), 1e-6);
		assertEquals(r, Float.parseFloat(m.group(2)), 1e-6);
		assertEquals(f, Float.parseFloat(m.group(3)), 1e-6);
	}

	// One cluster of all five around item 2: P = 3/5 * 3/5 + 2/5 * 2/5 = 0.52, R = 1.
	@Test
	public void starCentresOnTheItemWithMostLinks() throws IOException {
		checkMain("star", star::main, 0.52, 1, 1.04 / 1.52);
	}

	// Clusters {0 1 2} and {2 3 4}: P = 3/5 * 1 + 2/5 * 2/3 = 13/15, R = 1, F1 = 13/14.
	@Test
	public void starSumCentresOnTheHighestSum() throws IOException {
		checkMain("starSum", starSum::main, 13.0 / 15, 1, 13.0 / 14);
	}

	@Test
	public void starLBCentresOnTheHighestLowerBound() throws IOException {
		checkMain("starLB", starLB::main, 13.0 / 15, 1, 13.0 / 14);
	}

	@Test
	public void starMarkovCentresOnTheLargestDiagonal() throws IOException {
		checkMain("starMarkov", starMarkov::main, 13.0 / 15, 1, 13.0 / 14);
	}

	@Test
	public void starScoresByNeighbourCount() {
		star s = new star();
		s.intialize(3);
		s.intialize2(3);
		s.myAdj[0] = "1 2 ";
		s.myAdj[1] = "0 ";
		s.processing();
		assertArrayEquals(new double[] { 2, 1, 0 }, s.myScore, 0);
	}

	@Test
	public void starSumScoresBySummedSimilarity() {
		starSum s = new starSum();
		s.intialize(3);
		s.intialize2(3);
		s.actualDistance[0][1] = s.actualDistance[1][0] = 0.5;
		s.actualDistance[0][2] = 0.25;
		s.myAdj[0] = "1 2 ";
		s.myAdj[1] = "0 ";
		s.processing();
		assertArrayEquals(new double[] { 0.75, 0.5, 0 }, s.myScore, 1e-12);
	}

	// Cut 1 gives the factor 1/2. Pairs (0.6, 0.8), (0.6, 1) and (0.8, 1) give 0.48 + 0.5 * 0.48,
	// 0.6 and 0.8; each is counted in both orders, so the mean is 2.12 / 3. One neighbour gives 0.
	@Test
	public void starLBScoresByMeanLowerBoundOverNeighbourPairs() {
		starLB s = new starLB();
		s.intialize(4);
		s.intialize2(4);
		s.MycutValue = 1;
		s.actualDistance[0][1] = 0.6;
		s.actualDistance[0][2] = 0.8;
		s.actualDistance[0][3] = 1;
		s.myAdj[0] = "1 2 3 ";
		s.myAdj[1] = "0 ";
		s.processing();
		assertEquals(2.12 / 3, s.myScore[0], 1e-12);
		assertEquals(0, s.myScore[1], 0);
	}

	// I - A = [[1, -0.5, 0], [-0.5, 1, 0], [0, 0, 1]] has the inverse [[4/3, 2/3, 0], [2/3, 4/3, 0],
	// [0, 0, 1]].
	@Test
	public void starMarkovScoresByDiagonalOfInverse() {
		starMarkov s = new starMarkov();
		s.intialize(3);
		s.intialize2(3);
		s.actualDistance[0][1] = s.actualDistance[1][0] = 0.5;
		s.processing();
		assertArrayEquals(new double[] { 4.0 / 3, 4.0 / 3, 1 }, s.myScore, 1e-12);
	}

	@Test(expected = RuntimeException.class)
	public void starMarkovThrowsWhenIMinusAIsSingular() {
		starMarkov s = new starMarkov();
		s.intialize(2);
		s.intialize2(2);
		s.actualDistance[0][1] = s.actualDistance[1][0] = 1;
		s.processing();
	}

	// Raw ids are mapped to dense indices in order of first appearance, and "x:03" is named "x:3".
	@Test
	public void readSecondMyFileMapsIdsInOrderOfFirstAppearance() throws IOException {
		star s = new star();
		s.intialize(3);
		s.readSecondMyFile(file("x:03 y:1 0.5\ny:1 z:0 0.25\nz:0 x:3 0.75\n"));
		assertArrayEquals(new String[] { "x:3", "y:1", "z:0" }, s.myNameString);
		assertArrayEquals(new double[][] { { 0, 0.5, 0.75 }, { 0.5, 0, 0.25 }, { 0.75, 0.25, 0 } },
				s.actualDistance);
	}

	// Values 0.5, 0.25 and 0: min 0, average 0.25, so 2 cuts at 0.5, which links 0-1 alone, and 5
	// cuts above the maximum.
	@Test
	public void processLinksPairsAtOrAboveTheCut() throws IOException {
		star s = new star();
		s.intialize(3);
		String pairs = file("a:0 a:1 0.5\na:1 a:2 0.25\na:2 a:0 0\n");
		s.readFirstMyFile(pairs);
		s.readSecondMyFile(pairs);
		s.intialize2(3);
		s.myName = new int[] { 2, 0, 1 };
		s.process(2);
		assertEquals(0.5, s.MycutValue, 0);
		assertArrayEquals(new String[] { "1 ", "0 ", "" }, s.myAdj);
		assertArrayEquals(new int[] { 0, 1, 2 }, s.myName);
		s.intialize2(3);
		s.process(5);
		assertEquals(1.5, s.MycutValue, 0);
		assertArrayEquals(new String[] { "", "", "" }, s.myAdj);
	}

	// Path 0-1-2-3 sorted by score: item 2 is the first centre and claims 1 and 3; item 0 is left
	// and becomes a centre too, so item 1 is in both clusters.
	@Test
	public void doClusteringTakesCentresFromTheTopAndOverlaps() {
		star s = new star();
		s.intialize(4);
		s.intialize2(4);
		s.myNameString = new String[] { "n0", "n1", "n2", "n3" };
		s.myAdj = new String[] { "1 ", "0 2 ", "1 3 ", "2 " };
		s.myName = new int[] { 0, 3, 1, 2 };
		s.doClustering();
		assertEquals(2, s.exactNoCluster);
		assertEquals("n0 n1 ", s.clusterInfo[0]);
		assertEquals("n2 n1 n3 ", s.clusterInfo[1]);
	}

	// n is ignored: p {a b} is matched by "a b n" with P 1 and R 1, q {c d e} by "c d" with P 1
	// and R 2/3. Weighted by 2/5 and 3/5: P 1, R 0.8, and P*R/(P+R) = 0.8/1.8.
	@Test
	public void calculatePRFLeavesOutTheNoneLine() throws IOException {
		star s = new star();
		s.clusterInfo = new String[] { "a b n ", "c d " };
		s.exactNoCluster = 2;
		String[] prf = s.calculatePRF("2", file("p a b\nnone n\nq c d e\n"), 0).split(" ");
		assertEquals(1, Float.parseFloat(prf[0]), 1e-6);
		assertEquals(0.8, Float.parseFloat(prf[1]), 1e-6);
		assertEquals(0.8 / 1.8, Float.parseFloat(prf[2]), 1e-6);
	}

	@Test
	public void aMissingFilePrintsTheErrorAndGoesOn() {
		star s = new star();
		s.intialize(2);
		String missing = new File(dir.getRoot(), "missing.txt").getPath();
		String out = capture(() -> s.readSecondMyFile(missing));
		assertTrue(out, out.startsWith("Uh oh, got an IOException error!" + missing));
		assertArrayEquals(new String[2], s.myNameString);
	}
}
