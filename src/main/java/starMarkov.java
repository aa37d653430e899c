/*
 * Clusters k items from a file of pairwise values and scores the clusters against a category file.
 * The values are read twice: once for their minimum, maximum and mean, and once into a symmetric
 * k-by-k matrix under dense indices. For each threshold token in google, the code links every pair
 * whose value reaches a cut. It scores each item by the diagonal of (I - A)^-1 and sorts the items
 * by score. It then grows star clusters from the highest score downward, and reports weighted
 * precision, recall and F1 along with elapsed time.
 */
import Jama.Matrix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

class starMarkov {

	public int[] myName;
	public String[] myNameString;

	/**
	 * Symmetric matrix filled by readSecondMyFile, indexed by the dense order in which names first
	 * appear; entries never read stay 0.
	 */
	public double[][] actualDistance;

	/**
	 * Per-threshold arrays set up by intialize2: myCenter holds a cluster number for star centers
	 * and 0 otherwise, myMark flags covered items, and myAdj lists neighbour indices separated by
	 * spaces.
	 */
	public int[] myCenter;
	public int[] myMark;
	public double[] myScore;
	public String[] myAdj;

	/**
	 * minValue and maxValue start at 0, so minValue falls below 0 only for a negative value, and
	 * maxValue rises above 0 only for a positive one; ranValue is the mean minus the minimum.
	 */
	public float minValue = 0;
	public float maxValue = 0;
	public float aveValue = 0;
	public float ranValue = 0;

	public int mySize;
	/**
	 * currentCluster and exactNoCluster are not reset by intialize2, so they carry over from one
	 * threshold run to the next.
	 */
	public int currentCluster = 1;

	public String[] nameCat;

	public String[] clusterInfo;
	public Vector[] memberCat;
	public int[] countMemberCat;
	public int exactNoCluster = 0;

	public String[] naming;

	/**
	 * Space-separated list of threshold fractions; each token gives one clustering run and one
	 * output line.
	 */
	public static String google = "1";
	public double MycutValue;

	public static void main(String[] args) {
		StringTokenizer stthreshold = new StringTokenizer(google);
		int sizeThreshold = stthreshold.countTokens();
		float[] prec = new float[sizeThreshold];
		float[] rec = new float[sizeThreshold];
		long tm[] = new long[sizeThreshold];
		for (int ij = 0; ij < sizeThreshold; ij++) {
			prec[ij] = 0;
			rec[ij] = 0;
			tm[ij] = 0;
		}

		starMarkov clustering = new starMarkov();
		int k;
		// Arguments are the item count k, the pair-value file, the number of categories, and the
		// category file.
		k = Integer.valueOf(args[0]).intValue();
		clustering.intialize(k);
		long start = System.currentTimeMillis();
		clustering.readFirstMyFile(args[1]);
		clustering.readSecondMyFile(args[1]);
		long stop = System.currentTimeMillis();
		long timeRange = stop - start;
		int count = 0;

		stthreshold = new StringTokenizer(google);
		while (stthreshold.hasMoreTokens()) {
			String threshold = stthreshold.nextToken().trim();

			start = System.currentTimeMillis();

			// Call order matters: process sets myName to the identity and builds adjacency,
			// processing sets scores, sorting orders both arrays, and doClustering reads them from
			// the end.
			clustering.intialize2(k);
			clustering.process(Float.valueOf(threshold).floatValue());
			clustering.processing(); 							

			clustering.sorting(0, k - 1, k);
			clustering.doClustering();
			stop = System.currentTimeMillis();
			// Reported time is file-loading time plus this threshold's clustering time; PRF
			// scoring is excluded.
			long timeRange1 = timeRange + (stop - start);

			// calculate precision, recall and F1 measure
			String temp = clustering.calculatePRF(args[2], args[3], k);
			StringTokenizer stemp = new StringTokenizer(temp);
			float precision = Float.valueOf(stemp.nextToken().trim())
					.floatValue();
			float recall = Float.valueOf(stemp.nextToken().trim())
					.floatValue();

			prec[count] = precision;
			rec[count] = recall;
			tm[count] = timeRange1;
			count = count + 1;

		}

		stthreshold = new StringTokenizer(google);
		for (int ij = 0; ij < sizeThreshold; ij++) {
			String threshold = stthreshold.nextToken();
			float precision = 0.0f;
			float recall = 0.0f;
			float Fvalue = 0.0f;
			long Time = 0;
			precision = prec[ij];
			recall = rec[ij];
			Time = tm[ij];

			// Recomputes the usual F1 from precision and recall; the third token from calculatePRF
			// is not used.
			if ((precision + recall) > 0)
				Fvalue = 2 * precision * recall / (precision + recall);
			System.out.println("starMarkov threshold: " + threshold
					+ " precision: " + precision + " recall: " + recall
					+ " F1: " + Fvalue + " time: " + Time + " miliseconds");
		}

	}

	/**
	 * Must run before either file reader, which assumes arrays sized k.
	 */
	void intialize(int k) {
		mySize = k;

		actualDistance = new double[k][k];
		myNameString = new String[k];
		myName = new int[k];

		for (int i = 0; i < k; i++) {
			for (int j = 0; j < k; j++) {
				actualDistance[i][j] = 0;
			}
		}
	}

	void intialize2(int k) {
		myCenter = new int[k];
		myMark = new int[k];
		myScore = new double[k];
		myAdj = new String[k];
		for (int i = 0; i < k; i++) {
			myCenter[i] = 0;
			myMark[i] = 0;
			myScore[i] = 0.0;
			myAdj[i] = "";
		}
	}

	// function calculate precision, recall and FValue
	String calculatePRF(String cs, String ms, int sizeDoc) {

		// The incoming value is discarded, and sizeDoc becomes the total number of category
		// members read, used as the weighting denominator.
		sizeDoc = 0; 
		int noCat = Integer.valueOf(cs).intValue();
		nameCat = new String[noCat];
		memberCat = new Vector[noCat];
		countMemberCat = new int[noCat];

		for (int j = 0; j < noCat; j++) {
			memberCat[j] = new Vector();
			countMemberCat[j] = 0;
		}

		String filename = ms;
		DataInputStream dis = null;
		String record = null;
		Vector ignore = new Vector();

		try {
			// create a File class obj.
			File f = new File(filename);
			// create a FileInputStream obj.
			FileInputStream fis = new FileInputStream(f);
			// creates a buffered filter input stream obj.
			BufferedInputStream bis = new BufferedInputStream(fis);
			// creates a new data in stream obj.
			dis = new DataInputStream(bis);

			int i = 0;
			while ((record = dis.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(record);
				String hnameCat = st.nextToken().trim();

				// A line headed "none" lists members excluded from cluster sizes; any other line
				// is stored as the next category, so the file must hold at most cs such lines.
				if (hnameCat.equalsIgnoreCase("none")) {
					while (st.hasMoreTokens()) {
						String temp = st.nextToken().trim();
						ignore.add(temp);
					}
				} else {
					nameCat[i] = hnameCat;
					while (st.hasMoreTokens()) {
						String temp = st.nextToken().trim();
						memberCat[i].add(temp);
						countMemberCat[i] = countMemberCat[i] + 1;
						sizeDoc = sizeDoc + 1;
					}
					i = i + 1;
				}
			}
		} catch (IOException e) {
			System.out.println("Uh oh, got an IOException error!"
					+ e.getMessage());
		} finally {
			if (dis != null) {
				// close data input stream
				try {
					dis.close();
				} catch (IOException ee) {
				}
			}
		}

		float weightedPrecision = 0;
		float weightedRecall = 0;
		float weightedFvalue = 0;

		for (int newc = 0; newc < noCat; newc++) {

			float maxPrecision = 0;
			float maxRecall = 0;
			float maxFvalue = 0;

			for (int i = 0; i < exactNoCluster; i++) {
				int temp = 0;

				StringTokenizer zt = new StringTokenizer(clusterInfo[i]);
				int countMember = 0;

				while (zt.hasMoreTokens()) {
					String temps = zt.nextToken().trim();

					// Ignored members count neither toward cluster size nor toward matches.
					if (ignore.indexOf(temps) < 0) {
						countMember++;
						if (memberCat[newc].indexOf(temps) >= 0) {
							temp++;
						}
					}
				}

				if (countMember > 0) {
					float tempP = 0;
					float tempR = 0;
					float tempFvalue = 0;

					// Precision is matches over non-ignored cluster members, and recall is matches
					// over category size. For example, with 3 matches, 5 members and a category of
					// 4, P = 0.6 and R = 0.75.
					tempP = (1.0f * temp) / (1.0f * countMember);
					tempR = (1.0f * temp) / (1.0f * countMemberCat[newc]);

					if ((tempP + tempR) > 0) {
						// No factor 2 is applied: for P 0.6 and R 0.75 this gives 0.45 / 1.35 ≈
						// 0.333. It serves only to choose each category's best cluster.
						tempFvalue = tempP * tempR / (tempP + tempR);
					} else {
						tempFvalue = 0;
					}

					if (tempFvalue > maxFvalue) {
						maxFvalue = tempFvalue;
						maxRecall = tempR;
						maxPrecision = tempP;
					}
				}
			}

			// Each category's best cluster adds its P and R weighted by category share; a category
			// of 4 out of 10 members adds 0.4 × 0.6 = 0.24 to precision.
			weightedPrecision = weightedPrecision + maxPrecision
					* ((1.0f * countMemberCat[newc]) / (1.0f * sizeDoc));
			weightedRecall = weightedRecall + maxRecall
					* ((1.0f * countMemberCat[newc]) / (1.0f * sizeDoc));
			weightedFvalue = weightedFvalue + maxFvalue
					* ((1.0f * countMemberCat[newc]) / (1.0f * sizeDoc));
		}

		// If both weighted sums are 0 this gives 0/0, which is NaN in float arithmetic.
		weightedFvalue = weightedPrecision * weightedRecall
				/ (weightedPrecision + weightedRecall);
		String temp = weightedPrecision + " " + weightedRecall + " "
				+ weightedFvalue;
		return temp;
	}

	/**
	 * Only the third token of each line is used; an empty file divides 0 by 0, leaving aveValue
	 * NaN.
	 */
	void readFirstMyFile(String myString) {
		String filename = myString;
		DataInputStream dis = null;
		String record = null;

		try {
			File f = new File(filename);
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			int i = 0;
			float totValue = 0;
			while ((record = dis.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(record);
				String one = st.nextToken().trim();
				one = st.nextToken().trim();
				String three = st.nextToken().trim();
				float distance = Float.valueOf(three).floatValue();

				if (distance < minValue) {
					minValue = distance;
				}

				if (distance > maxValue) {
					maxValue = distance;
				}
				totValue = totValue + distance;

				i = i + 1;
			}

			aveValue = totValue / (1.0f * i);
			ranValue = aveValue - minValue;
		} catch (IOException e) {
			System.out.println("Uh oh, got an IOException error!"
					+ e.getMessage());
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ee) {
				}
			}
		}
	}

	void process(float flo) {
		// The cut sits at a fraction of the span from the minimum to the mean. For min 0 and mean
		// 4, flo 1 gives 4; flo 3 gives 12, which above a maximum of 10 becomes 11, so no pair
		// qualifies.
		float cutValue = ranValue * flo + minValue;

		// Raising the cut above maxValue keeps even the largest value from reaching it.
		if (cutValue > maxValue) {
			cutValue = maxValue + 1;
		}
		MycutValue = cutValue;
		for (int o = 0; o < mySize; o++) {
			myName[o] = o;
			for (int t = 0; t < mySize; t++) {
				double distance = actualDistance[o][t];
				if (distance >= cutValue) {
					myScore[o] = myScore[o] + 1;
					myAdj[o] = myAdj[o] + t + " ";
				}
			}
		}
	}

	/**
	 * Lines look like "p:x q:y value". The number after the first colon indexes indexNameFlo, so
	 * it must lie between 0 and mySize, and at most mySize distinct names may appear.
	 */
	void readSecondMyFile(String myString) {

		naming = new String[mySize + 1];

		String filename = myString;
		DataInputStream dis = null;
		String record = null;

		try {
			File f = new File(filename);
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			int index = 0;
			int[] indexNameFlo = new int[mySize + 1];

			for (int z = 0; z < mySize + 1; z++) {
				indexNameFlo[z] = -1;
			}

			while ((record = dis.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(record);
				String one = st.nextToken().trim();
				String two = st.nextToken().trim();
				String three = st.nextToken().trim();

				float distance = Float.valueOf(three).floatValue();
				StringTokenizer st1 = new StringTokenizer(one, ":");
				StringTokenizer st2 = new StringTokenizer(two, ":");

				String temp1 = st1.nextToken();
				String temp2 = st2.nextToken();
				String temp3 = st1.nextToken();
				String temp4 = st2.nextToken();

				int o = Integer.valueOf(temp3).intValue();
				int t = Integer.valueOf(temp4).intValue();

				temp1 = temp1 + ":" + o;
				temp2 = temp2 + ":" + t;

				// The first appearance of a number assigns it the next dense index; later lines
				// reuse that index, so the matrix rows follow first-appearance order.
				if (indexNameFlo[o] >= 0) {
					o = indexNameFlo[o];
				} else {
					indexNameFlo[o] = index;
					naming[index] = temp1;
					o = index;
					index++;
				}

				if (indexNameFlo[t] >= 0) {
					t = indexNameFlo[t];
				} else {
					indexNameFlo[t] = index;
					naming[index] = temp2;
					t = index;
					index++;
				}

				myNameString[o] = temp1;
				myNameString[t] = temp2;
				actualDistance[o][t] = distance;
				actualDistance[t][o] = distance;
			}

			indexNameFlo = null;
			System.gc();

		} catch (IOException e) {
			System.out.println("Uh oh, got an IOException error!"
					+ e.getMessage());
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ee) {
				}
			}
		}
	}

	/**
	 * Quicksort on myScore in ascending order, moving myName alongside so that myName[size-1] ends
	 * up holding the item with the highest score.
	 */
	void sorting(int left, int right, int size) {
		double t = 0;
		int temp = 0;
		if (left < right) {
			// The pivot is the rightmost score; the (i + 1) < size and j > 0 guards keep both
			// scans inside the arrays.
			double v = myScore[right];     
			int i = left - 1;            
			int j = right;              
			boolean cont01 = true;     
			while (cont01) {
				boolean cont02 = true;
				while (cont02 && (i + 1) < size) {     
					i = i + 1;
					double aux03 = myScore[i];
					if (aux03 < v) {
						cont02 = true;
					} else {
						cont02 = false;
					}
				}
				cont02 = true;
				while (cont02 && j > 0 ) {
					j = j - 1;
					double aux03 = myScore[j];
					if (v < aux03) {
						cont02 = true;
					} else {
						cont02 = false;
					}
				}
				// Swaps unconditionally; when the scans have crossed, this last swap is undone
				// after the loop using the saved t and temp.
				t = myScore[i];     
				temp = myName[i];
				myScore[i] = myScore[j];
				myName[i] = myName[j];
				myScore[j] = t;
				myName[j] = temp;
				if (j < i + 1) {
					cont01 = false;
				} else {
					cont01 = true;
				}
			}

			// Reverts the crossing swap, then moves the pivot into position i before recursing on
			// each side.
			myScore[j] = myScore[i];
			myName[j] = myName[i];
			myScore[i] = myScore[right];
			myName[i] = myName[right];
			myScore[right] = t;
			myName[right] = temp;
			sorting(left, i - 1, size);
			sorting(i + 1, right, size);
		}
	}

	/**
	 * Replaces every score with the diagonal entry of (I - A)^-1. When that series converges, this
	 * equals 1 plus the weighted sum of closed walks from each item.
	 */
	void processing() {

		int alength = mySize;
		double[][] actualDistance2 = new double[alength][alength];
		for (int i = 0; i < alength; i++) {
			for (int j = 0; j < alength; j++) {
				if (i == j)
					actualDistance2[i][j] = 1;
				else
					actualDistance2[i][j] = 0;
			}
		}

		Matrix A = new Matrix(actualDistance);
		Matrix I = new Matrix(actualDistance2);
		A = A.uminus();
		I = I.plusEquals(A);
		I = I.inverse();

		double[][] ad = I.getArray();

		for (int i = 0; i < alength; i++) {
			myScore[i] = ad[i][i];
		}
	}

	/**
	 * Star clustering: walking from the highest score down, each unmarked item becomes a center
	 * and marks all its neighbours as covered. A covered item can still be listed in another
	 * center's star.
	 */
	void doClustering() {
		int mySizeCopy = mySize;
		int i = mySizeCopy - 1;
		// Every item reached while unmarked gets marked, so the count hits 0 by the time the walk
		// has passed through the whole permutation in myName.
		while (mySizeCopy > 0) {
			int currentProcess = myName[i];
			if (myMark[currentProcess] == 0) {
				myMark[currentProcess] = 1;
				mySizeCopy = mySizeCopy - 1;
				myCenter[currentProcess] = currentCluster;
				currentCluster = currentCluster + 1;

				StringTokenizer st = new StringTokenizer(
						myAdj[currentProcess]);
				while (st.hasMoreTokens()) {
					String temp = st.nextToken().trim();
					int t = Integer.valueOf(temp).intValue();
					// Already-marked neighbours are skipped so that each item lowers the remaining
					// count only once.
					if (myMark[t] != 1) {
						myMark[t] = 1;
						mySizeCopy = mySizeCopy - 1;
					}
				}
			}
			i = i - 1;
		}

		clusterInfo = new String[currentCluster];
		for (int ix = 0; ix < currentCluster; ix++)
			clusterInfo[ix] = "";
		int ci = 0;
		for (int j = 0; j < mySize; j++) {
			int cluster = myCenter[j];
			if (cluster > 0) {
					exactNoCluster = exactNoCluster + 1;
				// A cluster is the center's name followed by the names of all its neighbours;
				// neighbours are not removed from other stars.
				String members = myNameString[j] + " ";

				StringTokenizer st = new StringTokenizer(myAdj[j]);

				while (st.hasMoreTokens()) {
					int t = Integer.valueOf(st.nextToken().trim()).intValue();
					members = members + myNameString[t] + " ";
				}
				clusterInfo[ci] = members;
				ci = ci + 1;
			}

		}
	}
}
