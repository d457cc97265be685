package com.bradelio.android.mobecg.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Splits and exports S2 binary files.
 * 
 * The header and every data block end with the bytes 10, 0, 22.
 * Looking at total blocks we can calculate how many minutes are saved.
 * 
 * 1 min - 2200 blocks, approx.
 */
public class SplitS2BinFile {

	public static final String OLD_FILE_EXTENSION = ".old";
	public static final String BUFFER_FILE_EXTENSION = ".buffer";

	public static final String CSV_FILE_EXTENSION = ".csv";

	/**
	 * The header and every block end with DELIMITER_1, DELIMITER_2, DELIMITER_3 in that order.
	 */
	public static final int DELIMITER_1 = 10;
	public static final int DELIMITER_2 = 0;
	public static final int DELIMITER_11 = 13;
	public static final int DELIMITER_3 = 22;

	/**
	 * A date entry starts at the byte pair 37, 15 and a time entry at 37, 17. Each runs up to the
	 * next byte 10.
	 */
	public static final int DATE_DELIMITER_1 = 37;
	public static final int DATE_DELIMITER_2 = 15;
	public static final int DATE_DELIMITER_N = 10;

	public static final int TIME_DELIMITER_1 = 37;
	public static final int TIME_DELIMITER_2 = 17;
	public static final int TIME_DELIMITER_N = 10;

	public static final int DATE_LENGTH = 17;
	public static final int TIME_LENGTH = 19;

	// 2200 blocks mean approx 1 min of data
	public static final int TOTAL_DATA_STRUCTURES_FOR_ONE_MIN = 2200;

	// Minutes of data saved in one split file
	public static int TOTAL_MINUTES_IN_ONE_FILE = 60;

	/**
	 * The default is 60 × (2200 / 4) = 33000 blocks per split file. Both fields are static and not
	 * final. splitBinaryFile overwrites them, and the new period stays in force for every later
	 * call in the process.
	 */
	public static int MAX_DATA_STRUCTURES_FOR_ONE_FILE = TOTAL_MINUTES_IN_ONE_FILE
			* (TOTAL_DATA_STRUCTURES_FOR_ONE_MIN / 4);

	/**
	 * 2200 blocks means approx 1 min of data.
	 * 
	 * @param filePath
	 * @param fileName
	 * @param startingBlock
	 * @param totalBlocksToBeSent
	 * @return name of the created file, or an empty string
	 */
	public static String splitActualFile(String filePath, String fileName,
			int startingBlock, int totalBlocksToBeSent) {

        String splitName = "";

		try {
			// The scan reads a copy, which is deleted afterwards. If copying fails, the error is
			// only printed. Opening the copy then throws unless an earlier copy is still present,
			// and the outer catch returns "".
			try {
				// Create a buffer of the actual file
				FileUtils.copyFile(new File(filePath + fileName), new File(
						filePath + fileName + BUFFER_FILE_EXTENSION));
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Read from the buffer
			FileInputStream fis = new FileInputStream(filePath + fileName
					+ BUFFER_FILE_EXTENSION);

			// Read inforamtion of how many data structures we have
			int dataStructuresFound = 0;
			boolean isHeaderFound = false;

			List<Byte> header = new ArrayList<Byte>();
			List<Byte> dataStructure = new ArrayList<Byte>();

			boolean isDelimiter1Found = false;
			boolean isDelimiter2Found = false;

			while (true) {
				int value = fis.read();

				// --- HEADER ---
				if (!isHeaderFound) {
					header.add((byte) value);
				}
				// --- DATA ----
				else {
					// Within starting block and total based on the block
					if (dataStructuresFound >= startingBlock
							&& dataStructuresFound < startingBlock
									+ totalBlocksToBeSent) {
						dataStructure.add((byte) value);
					}
				}

				// The end marker is the run 10, 0, 22. A 10 always restarts the run, a 0 counts
				// only right after a 10, and any other byte clears it. Marker bytes are stored
				// before this check, so they stay at the end of the header and of each kept block.
				if (value == DELIMITER_1) {
					isDelimiter1Found = true;
					isDelimiter2Found = false;
				} else if (value == DELIMITER_2 && isDelimiter1Found) {
					isDelimiter2Found = true;
				} else if (value == DELIMITER_3 && isDelimiter1Found
						&& isDelimiter2Found) {
					isDelimiter1Found = false;
					isDelimiter2Found = false;
					if (!isHeaderFound) {
						isHeaderFound = true;
					} else {
						dataStructuresFound++;
					}

				} else {
					isDelimiter1Found = false;
					isDelimiter2Found = false;
				}

				// This is checked after every byte, so it fires on the 22 that closes block
				// startingBlock + totalBlocksToBeSent − 1, counting from 0. For example,
				// startingBlock 2200 with 550 blocks writes the header plus blocks 2200 to 2749.
				// If the file ends first, nothing is written and "" is returned.
				if (dataStructuresFound == startingBlock
						+ totalBlocksToBeSent) {
					System.out
							.println("Create Actual File, count:"
									+ dataStructuresFound);
					splitName = writeActualDataToNewBinaryFile(header, dataStructure,
							filePath, fileName, startingBlock);
					dataStructure.clear();
					break;
				}

				if (value == -1) {
					break;
				}
			}

			System.out.println("Create New File with the left "
					+ dataStructuresFound + "data blocks ");

			// Close the stream
			fis.close();

			// Delete buffer file
			File buffer = new File(filePath + fileName + BUFFER_FILE_EXTENSION);
			try {
				buffer.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return splitName;
	}

	/**
	 * 
	 * @param filePathCsv
	 * @param fileNameCsv
	 * @return
	 */
	public static boolean exportToCsv(String filePathCsv, String fileNameCsv) {

		try {
			// Read from the input file
			FileInputStream fis = new FileInputStream(filePathCsv + fileNameCsv);

			// Read inforamtion of how many data structures we have
			int dataStructuresFound = 0;
			boolean isHeaderFound = false;

			List<Byte> header = new ArrayList<Byte>();
			List<Integer> dataStructure = new ArrayList<Integer>();

			boolean isDelimiter1Found = false;
			boolean isDelimiter2Found = false;

			int skipBytesCountBefore = 0;
			int skipBytesCountAfter = 0;

			Integer[] convertedData = new Integer[14];

			// Create file
			File fout = new File(filePathCsv + fileNameCsv + CSV_FILE_EXTENSION);
			FileOutputStream fos = new FileOutputStream(fout);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

			while (true) {
				int value = fis.read();

				// --- HEADER ---
				if (!isHeaderFound) {
					header.add((byte) value);
				}
				// --- DATA ----
				else {
					// Skip the first 3 bytes of a block, then keep 18 bytes
					if (skipBytesCountBefore >= 3 && skipBytesCountAfter < 18) {
						// Both counters restart from 0 at every block end. A block shorter than 3
						// + 18 bytes leaves fewer than 18 entries, get() below throws, and the
						// method returns false.
						dataStructure.add(value);
						skipBytesCountAfter++;
					} else {
						skipBytesCountBefore++;
					}
				}

				if (value == DELIMITER_1) {
					isDelimiter1Found = true;
					isDelimiter2Found = false;
				} else if (value == DELIMITER_2 && isDelimiter1Found) {
					isDelimiter2Found = true;
				} else if (value == DELIMITER_3 && isDelimiter1Found
						&& isDelimiter2Found) {
					isDelimiter1Found = false;
					isDelimiter2Found = false;
					if (!isHeaderFound) {
						isHeaderFound = true;
					} else {

						dataStructuresFound++;
						skipBytesCountBefore = 0;
						skipBytesCountAfter = 0;

						// Unpack 14 values of 10 bits from the 18 data bytes
						// Bytes 0–4, 5–9 and 10–14 each pack four 10-bit values into 40 bits, low
						// bits first. Bytes 15–17 hold two more, leaving the top 4 bits of byte 17
						// unused. The list holds the bytes as read, 0–255.
						convertedData[0] = dataStructure.get(0) + (dataStructure.get(1) & 3) * 256;

						convertedData[1] = (dataStructure.get(1) >> 2)
								+ (dataStructure.get(2) & 15) * 64;

						convertedData[2] = (dataStructure.get(2) >> 4)
								+ (dataStructure.get(3) & 63) * 16;

						convertedData[3] = (dataStructure.get(3) >> 6)
								+ dataStructure.get(4) * 4;

						convertedData[4] = dataStructure.get(5) + (dataStructure.get(6) & 3)
								* 256;

						convertedData[5] = (dataStructure.get(6) >> 2)
								+ (dataStructure.get(7) & 15) * 64;

						convertedData[6] = (dataStructure.get(7) >> 4)
								+ (dataStructure.get(8) & 63) * 16;

						convertedData[7] = (dataStructure.get(8) >> 6)
								+ dataStructure.get(9) * 4;

						convertedData[8] = dataStructure.get(10) + (dataStructure.get(11) & 3)
								* 256;

						convertedData[9] = (dataStructure.get(11) >> 2)
								+ (dataStructure.get(12) & 15) * 64;

						convertedData[10] = (dataStructure.get(12) >> 4)
								+ (dataStructure.get(13) & 63) * 16;

						convertedData[11] = (dataStructure.get(13) >> 6)
								+ dataStructure.get(14) * 4;

						convertedData[12] = dataStructure.get(15) + (dataStructure.get(16) & 3)
								* 256;
						convertedData[13] = (dataStructure.get(16) >> 2)
								+ (dataStructure.get(17) & 15) * 64;

						// Write to csv
						for (int i = 0, n = convertedData.length; i < n; i++) {
							// The CSV gets one value per line and 14 lines per block, with no
							// header row.
							bw.write(convertedData[i]+"");
							bw.newLine();
						}
						dataStructure.clear();
					}

				} else {
					isDelimiter1Found = false;
					isDelimiter2Found = false;
				}

				if (value == -1) {
					System.out.println("Create New File with the left "
							+ dataStructuresFound + "data blocks ");
					break;
				}
			}

			// Close the stream
			fis.close();
			bw.close();

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Export to csv by reading fixed size blocks after the header.
	 * 
	 */
	public static boolean exportToCsvFromC(String filePathCsv,
			String fileNameCsv) {

		try {
			// Read from the input file
			FileInputStream fis = new FileInputStream(filePathCsv + fileNameCsv);

			// Create file
			File fout = new File(filePathCsv + fileNameCsv + CSV_FILE_EXTENSION);
			FileOutputStream fos = new FileOutputStream(fout);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

			// Read inforamtion of how many data structures we have
			int dataStructuresFound = 0;

			List<Integer> dataStructure = new ArrayList<Integer>();

			boolean headerEnd = false;
			int lines = 0;

			Integer[] convertedData = new Integer[14];

			int value = 0;

			// Skip the header up to the 10, 0, 22 delimiter
			while (value != -1 && !headerEnd) {

				// A 10 read during the check is examined again, so 10, 10, 0, 22 still ends the
				// header.
				value = fis.read();
				lines++;

				while (value == DELIMITER_1) {

					value = fis.read();
					lines++;
					if (value == DELIMITER_2) {

						value = fis.read();
						lines++;
						if (value == DELIMITER_3) {

							headerEnd = true;
						}
					}
				}
			}

			// Each pass assumes a block starts right after the previous 10, 0, 22. It skips 3
			// bytes, reads 18 data bytes, then scans to the next marker.
			while (value != -1) {

				// Skip 3 bytes at the start of the block
				fis.read();
				fis.read();
				fis.read();
				lines += 3;

				for (int i = 0; i < 18; i++) {
					dataStructure.add(fis.read());
				}
				lines += 18;

				value = fis.read();
				lines++;

				// Skip to the end of the block
				headerEnd = false;
				while (value != -1 && !headerEnd) {

					// A 10 read during the check is examined again through continue, so 10, 10, 0,
					// 22 still ends the block.
					if (value == DELIMITER_1) {
						value = fis.read();
						lines++;
						if (value == DELIMITER_2) {
							value = fis.read();
							lines++;
							if (value == DELIMITER_3) {
								headerEnd = true;
							}
						}
						continue;
					}

					value = fis.read();
					lines++;
				}

				// A block without its end marker, as at the end of the file, is not written
				if (!headerEnd) {
					break;
				}

				// Unpack 14 values of 10 bits from the 18 data bytes
				// read() returns 0–255 here, so % and / split each byte as unsigned. For example,
				// byte 0 = 200 and byte 1 = 7 give 200 + (7 % 4) × 256 = 968, and the second value
				// starts from 7 / 4 = 1.
				convertedData[0] = dataStructure.get(0) + (dataStructure.get(1) % 4)
						* 256;

				convertedData[1] = (dataStructure.get(1) / 4)
						+ (dataStructure.get(2) % 16) * 64;

				convertedData[2] = (dataStructure.get(2) / 16)
						+ (dataStructure.get(3) % 64) * 16;

				convertedData[3] = (dataStructure.get(3) / 64)
						+ dataStructure.get(4) * 4;

				convertedData[4] = dataStructure.get(5) + (dataStructure.get(6) % 4)
						* 256;

				convertedData[5] = (dataStructure.get(6) / 4)
						+ (dataStructure.get(7) % 16) * 64;

				convertedData[6] = (dataStructure.get(7) / 16)
						+ (dataStructure.get(8) % 64) * 16;

				convertedData[7] = (dataStructure.get(8) / 64)
						+ dataStructure.get(9) * 4;

				convertedData[8] = dataStructure.get(10) + (dataStructure.get(11) % 4)
						* 256;

				convertedData[9] = (dataStructure.get(11) / 4)
						+ (dataStructure.get(12) % 16) * 64;

				convertedData[10] = (dataStructure.get(12) / 16)
						+ (dataStructure.get(13) % 64) * 16;

				convertedData[11] = (dataStructure.get(13) / 64)
						+ dataStructure.get(14) * 4;

				convertedData[12] = dataStructure.get(15) + (dataStructure.get(16) % 4)
						* 256;
				convertedData[13] = (dataStructure.get(16) / 4)
						+ (dataStructure.get(17) % 16) * 64;

				// Write to csv
				for (int i = 0, n = convertedData.length; i < n; i++) {
					bw.write(convertedData[i] + "");
					bw.newLine();
				}
				dataStructure.clear();
			}

			System.out.println("Create New File with the left "
					+ dataStructuresFound + "data blocks ");

			// Close the stream
			fis.close();
			bw.close();

			return true;

		} catch (Exception e) {
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * Split the file into files of splitPeriod minutes each.
	 * 
	 * @param filePath
	 * @param fileName
	 * @param splitPeriod - value in min
	 * @return
	 */
	public static boolean splitBinaryFile(String filePath, String fileName,
			String splitPeriod) {

		if (splitPeriod != null) {
			try {
				// A value that is not an integer is ignored, and the previous period is kept.
				int newSplitPeriod = Integer.valueOf(splitPeriod);

				TOTAL_MINUTES_IN_ONE_FILE = newSplitPeriod;
				MAX_DATA_STRUCTURES_FOR_ONE_FILE = TOTAL_MINUTES_IN_ONE_FILE
						* (TOTAL_DATA_STRUCTURES_FOR_ONE_MIN / 4);

			} catch (Exception e) {
			}
		}

		try {
			// Old name of the file
			File file = new File(filePath + fileName);
			// The result of renameTo is not checked. If the rename fails, opening the .old file
			// below throws and false is returned, unless a .old file already exists. The .old file
			// stays in place after splitting.
			file.renameTo(new File(filePath + fileName + OLD_FILE_EXTENSION));

			// Read from old
			FileInputStream fis = new FileInputStream(filePath + fileName
					+ OLD_FILE_EXTENSION);

			// Read inforamtion of how many data structures we have
			int dataStructuresFound = 0;
			int nextFileId = 1;
			boolean isHeaderFound = false;

			List<Byte> header = new ArrayList<Byte>();
			List<Byte> dataStructure = new ArrayList<Byte>();

			boolean isDelimiter1Found = false;
			boolean isDelimiter2Found = false;

			while (true) {
				int value = fis.read();

				// --- HEADER ---
				if (!isHeaderFound) {
					header.add((byte) value);
				}
				// --- DATA ----
				else if (value != -1) {
					dataStructure.add((byte) value);
				}

				if (value == DELIMITER_1) {
					isDelimiter1Found = true;
					isDelimiter2Found = false;
				} else if (value == DELIMITER_2 && isDelimiter1Found) {
					isDelimiter2Found = true;
				} else if (value == DELIMITER_3 && isDelimiter1Found
						&& isDelimiter2Found) {
					isDelimiter1Found = false;
					isDelimiter2Found = false;
					if (!isHeaderFound) {
						isHeaderFound = true;
					} else {
						dataStructuresFound++;
					}

				} else {
					isDelimiter1Found = false;
					isDelimiter2Found = false;
				}

				// Create New File
				if (dataStructuresFound == MAX_DATA_STRUCTURES_FOR_ONE_FILE) {
					System.out.println("Create New File, count:"
							+ dataStructuresFound);
					writeDataToNewBinaryFile(header, dataStructure, filePath,
							fileName, nextFileId, dataStructuresFound);
					dataStructuresFound = 0;
					nextFileId++;
					dataStructure.clear();
				}

				if (value == -1) {
					System.out.println("Create New File with the left "
							+ dataStructuresFound + "data blocks ");

					// Bytes after the last complete block are written only when at least one
					// complete block remains for the final file.
					if (dataStructuresFound > 0) {
						writeDataToNewBinaryFile(header, dataStructure,
								filePath, fileName, nextFileId,
								dataStructuresFound);
						nextFileId++;
					}

					break;
				}
			}

			// Close the stream
			fis.close();

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Read the whole file to get how many data blocks are there.
	 * 
	 * @param filePath
	 * @param fileName
	 * @return
	 */
	public static int calculateNumberOfBlocks(String filePath, String fileName) {

		int dataStructuresFound = 0;

		try {
			try {
				// Create a buffer of the actual file
				FileUtils.copyFile(new File(filePath + fileName), new File(
						filePath + fileName + BUFFER_FILE_EXTENSION));
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Read from the buffer
			FileInputStream fis = new FileInputStream(filePath + fileName
					+ BUFFER_FILE_EXTENSION);

			// Read inforamtion of how many data structures we have
			boolean isHeaderFound = false;

			// Every byte is kept in these lists, so memory use grows with the file size.
			List<Byte> header = new ArrayList<Byte>();
			List<Byte> dataStructure = new ArrayList<Byte>();

			boolean isDelimiter1Found = false;
			boolean isDelimiter2Found = false;

			while (true) {
				int value = fis.read();

				// --- HEADER ---
				if (!isHeaderFound) {
					header.add((byte) value);
				}
				// --- DATA ----
				else {
					dataStructure.add((byte) value);
				}

				if (value == DELIMITER_1) {
					isDelimiter1Found = true;
					isDelimiter2Found = false;
				} else if (value == DELIMITER_2 && isDelimiter1Found) {
					isDelimiter2Found = true;
				} else if (value == DELIMITER_3 && isDelimiter1Found
						&& isDelimiter2Found) {
					isDelimiter1Found = false;
					isDelimiter2Found = false;
					if (!isHeaderFound) {
						isHeaderFound = true;
					} else {
						dataStructuresFound++;
					}

				} else {
					isDelimiter1Found = false;
					isDelimiter2Found = false;
				}

				if (value == -1) {
					break;
				}
			}

			// Close the stream
			fis.close();

			// Delete buffer file
			File buffer = new File(filePath + fileName + BUFFER_FILE_EXTENSION);
			try {
				buffer.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only blocks closed by 10, 0, 22 after the header are counted. The header's own marker
		// and a trailing partial block are not counted. On failure the count reached so far is
		// returned, which is 0 if the file cannot be opened.
		return dataStructuresFound;
	}

	/**
	 * Convert byte to primitive.
	 * 
	 * @param array
	 * @return
	 */
	public static byte[] toPrimitive(final Byte[] array) {
		byte[] result = null;
		// Null and empty input both give null rather than an empty array. A null element throws
		// NullPointerException on unboxing.
		if (array != null && array.length != 0) {
			result = new byte[array.length];
			for (int i = 0; i < array.length; i++) {
				result[i] = array[i];
			}
		}
		return result;
	}

    /** Create new file to send after n blocks. Keep the time and date of the old files and update with
	 * the one replacing.
	 *
	 * @param header
	 * @param dataStructure
	 * @param filePath
	 * @param fileName
	 * @param totalDataStructures Number of blocks
	 */
	private static String writeActualDataToNewBinaryFile(List<Byte> header, List<Byte> dataStructure,
			String filePath, String fileName, int totalDataStructures) {
		
		double totalMinutes = (double) totalDataStructures / TOTAL_DATA_STRUCTURES_FOR_ONE_MIN;
		System.out.println("Total min "+totalMinutes);

		String name = fileName;

		Byte[] headerBytes = header.toArray(new Byte[header.size()]);

		byte headerbytes[] = toPrimitive(headerBytes);

		// Date and time bytes
		byte dateBytes[] = new byte[200];
		byte timeBytes[] = new byte[200];

		int dateBytesStart = getDateBytes(dateBytes, headerbytes);
		int timeBytesStart = getTimeBytes(timeBytes, headerbytes);

		// Both markers must be found past index 0. Otherwise the date and time are taken from the
		// file name.
		if (dateBytesStart > 0 && timeBytesStart > 0) {

			// Change here the time/date for for data
			// YYYY-MM-DD_HH:MM:SS.000
			// Get string
			String fileTime = new String(timeBytes);
			String fileDate = new String(dateBytes);

			// Split date and time
			String outputTime[] = fileTime.split("=");
			String outputDate[] = fileDate.split("=");

			// trim() also strips the zero bytes left in the 200-byte buffer after the entry,
			// because they decode to characters below the space. The entry must contain '='.
			// Without one, index 1 throws ArrayIndexOutOfBoundsException, and no catch in this
			// method handles it.
			String outputTimePure = outputTime[1].trim();
			String outputDatePure = outputDate[1].trim();

			// Combine date and time
			String fileTimeStamp = outputDatePure + "_" + outputTimePure;

			// Date format
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd_HH:mm:ss.SSS");

			// If parsing fails, the output is written under the name without ".s2", as when the
			// header has no date and time.
			try {
				// Get date from the string
				Date date = sdf.parse(fileTimeStamp);

				// Calendar
				Calendar calendar = Calendar.getInstance();
				// Each 2200 blocks move the time by 4 × 60156.25 = 240625 ms, 109.375 ms a block.
				// startingBlock 5000 gives a shift of 546875 ms.
				calendar.setTime(date);

				// Shift by the skipped minutes
				calendar.add(Calendar.MILLISECOND, (int) (totalMinutes * 4 * 60156.25));

				// Get the new date time
				Date newDate = calendar.getTime();

				// The new name of the file
				String newDateString = new SimpleDateFormat(
						"yyyy-MM-dd_HH:mm:ss.SSS").format(newDate);

				System.out.println("Corin" + newDateString);
				// Get date and time
				String[] newDateStringTokens = newDateString.split("_");

				String updatedDateString = newDateStringTokens[0];
				String updatedTimeString = newDateStringTokens[1];
				
				// The name carries the unshifted start time, formatted in the default time zone,
				// followed by the shifted time as epoch milliseconds, which do not depend on the
				// zone.
				name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(date.getTime())
						+ "-realtime-" + newDate.getTime() + ".s2";

				// Update the header bytes
				// Update the string
				fileTime = fileTime.replace(outputTimePure, updatedTimeString);
				fileDate = fileDate.replace(outputDatePure, updatedDateString);

				// Bytes
				byte fileTimeBytes[] = fileTime.getBytes();
				// The default charset is used to both decode and encode. ASCII header text keeps
				// one byte per character, so offsets counted from the marker stay valid.
				byte fileDateBytes[] = fileDate.getBytes();

				// 1. Time has 19 bytes
				updateHeaderArray(headerbytes, fileTimeBytes, timeBytesStart,
						TIME_LENGTH);

				// 2. Date has 17 bytes
				updateHeaderArray(headerbytes, fileDateBytes, dateBytesStart,
						DATE_LENGTH);

			} catch (ParseException e) {
				e.printStackTrace();
				name = fileName.replace(".s2", "");
			}

		} else {

			// No date and time in the header: take them from the file name
			name = fileName.replace(".s2", "");

			// Date format
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd_HH.mm.ss");

			// parse reads from the start and ignores trailing text, so only the leading
			// yyyy-MM-dd_HH.mm.ss part of the name matters. If parsing fails, name keeps the name
			// without ".s2", and the output is written under it.
			try {
				// Get date from the string
				Date date = sdf.parse(name);

				// Calendar
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);

				// Shift by the skipped minutes
				calendar.add(Calendar.MILLISECOND, (int) (totalMinutes * 4 * 60156.25));

				// Get the new date time
				Date newDate = calendar.getTime();

				name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(date.getTime())
						+ "-realtime-" + newDate.getTime() + ".s2";

			} catch (ParseException e) {
				e.printStackTrace();
			}

			Log.e("ERROR S2 REALTIME", "NO TIME AND DATE FOUND FOR "
					+ fileName);
			Log.e("NEW NAME S2", name);
		}

		// Others
		Byte[] dataStructuresBytes = dataStructure
				.toArray(new Byte[dataStructure.size()]);

		byte dataStructuresbytes[] = toPrimitive(dataStructuresBytes);

		// 1. Create byte Array
		byte[] dataToBeWritten = new byte[headerbytes.length
				+ dataStructuresbytes.length];

		// 2. Copy both
		System.arraycopy(headerbytes, 0, dataToBeWritten, 0, headerbytes.length);

		System.arraycopy(dataStructuresbytes, 0, dataToBeWritten,
				headerbytes.length, dataStructuresbytes.length);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filePath + name);
			fos.write(dataToBeWritten, 0, dataToBeWritten.length);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return name;
	}

	/**
	 * Create new file after n blocks
	 * 
	 * @param header
	 * @param dataStructure
	 * @param filePath
	 * @param fileName
	 * @param fileId
	 *            Index of the split file, starting at 1
	 * @param totalDataStructures
	 *            Number of blocks
	 */
	private static void writeDataToNewBinaryFile(List<Byte> header,
			List<Byte> dataStructure, String filePath, String fileName,
			int fileId, int totalDataStructures) {

		String name = fileName;

		Byte[] headerBytes = header.toArray(new Byte[header.size()]);

		byte headerbytes[] = toPrimitive(headerBytes);

		// File 1 keeps the original name and header unchanged. The original was renamed to .old,
		// so this writes a new file under the old name.
		if (fileId > 1) {

			// Date and time bytes
			byte dateBytes[] = new byte[200];
			byte timeBytes[] = new byte[200];

			int dateBytesStart = getDateBytes(dateBytes, headerbytes);
			int timeBytesStart = getTimeBytes(timeBytes, headerbytes);

			if (dateBytesStart > 0 && timeBytesStart > 0) {
				// Change here the time/date for for data
				// YYYY-MM-DD_HH:MM:SS.000
				// Get string
				String fileTime = new String(timeBytes);
				String fileDate = new String(dateBytes);

				// Split date and time
				String outputTime[] = fileTime.split("=");
				String outputDate[] = fileDate.split("=");

				// The entry must contain '='. Without one, index 1 throws, the exception reaches
				// splitBinaryFile, and that method returns false.
				String outputTimePure = outputTime[1].trim();
				String outputDatePure = outputDate[1].trim();

				// Combine date and time
				String fileTimeStamp = outputDatePure + "_" + outputTimePure;

				// Date format
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd_HH:mm:ss.SSS");

				try {
					// Get date from the string
					Date date = sdf.parse(fileTimeStamp);

					// Calendar
					Calendar calendar = Calendar.getInstance();
					// A split file of N minutes holds N × 550 blocks and moves the clock by N ×
					// 60156.25 ms, which is 109.375 ms per block. With 60 minutes, file 3 starts 2
					// × 3609375 = 7218750 ms after the header time. The cast from double to int
					// clamps at Integer.MAX_VALUE ms, about 24.8 days.
					calendar.setTime(date);

					// Shift by the minutes of the previous split files
					calendar.add(Calendar.MILLISECOND,
							(int) ((fileId - 1) * TOTAL_MINUTES_IN_ONE_FILE * 60156.25));

					// Get the new date time
					Date newDate = calendar.getTime();

					// The new name of the file
					String newDateString = new SimpleDateFormat(
							"yyyy-MM-dd_HH:mm:ss.SSS").format(newDate);

					// Get date and time
					String[] newDateStringTokens = newDateString.split("_");

					String updatedDateString = newDateStringTokens[0];
					String updatedTimeString = newDateStringTokens[1];

					// New name for the file
					name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS")
							.format(newDate) + ".s2";

					// Update the header bytes
					// Update the string
					fileTime = fileTime
							.replace(outputTimePure, updatedTimeString);
					fileDate = fileDate
							.replace(outputDatePure, updatedDateString);

					// Bytes
					byte fileTimeBytes[] = fileTime.getBytes();
					byte fileDateBytes[] = fileDate.getBytes();

					// 1. Time has 19 bytes
					updateHeaderArray(headerbytes, fileTimeBytes,
							timeBytesStart, TIME_LENGTH);

					// 2. Date has 17 bytes
					updateHeaderArray(headerbytes, fileDateBytes,
							dateBytesStart, DATE_LENGTH);

				} catch (ParseException e) {
					e.printStackTrace();
					name = fileName.replace(".s2", "-" + fileId + ".s2");
				}

			} else {

				// No date and time in the header: take them from the file name
				name = fileName.replace(".s2", "");

				// Date format
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd_HH.mm.ss");

				// parse ignores trailing text after yyyy-MM-dd_HH.mm.ss. If parsing fails, the
				// file is written under the name with "-" and its index before ".s2".
				try {
					// Get date from the string
					Date date = sdf.parse(name);

					// Calendar
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);

					// Shift by the minutes of the previous split files
					calendar.add(Calendar.MILLISECOND,
							(int) ((fileId - 1) * TOTAL_MINUTES_IN_ONE_FILE * 60156.25));

					// Get the new date time
					Date newDate = calendar.getTime();

					// New name for the file
					name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS")
							.format(newDate) + ".s2";

				} catch (ParseException e) {
					e.printStackTrace();
					name = fileName.replace(".s2", "-" + fileId + ".s2");
				}

				Log.e("ERROR S2 NORMAL", "NO TIME AND DATE FOUND FOR "
						+ fileName);
				Log.e("NEW NAME S2", name);
			}

		}

		// Others
		Byte[] dataStructuresBytes = dataStructure
				.toArray(new Byte[dataStructure.size()]);

		byte dataStructuresbytes[] = toPrimitive(dataStructuresBytes);

		// 1. Create byte Array
		byte[] dataToBeWritten = new byte[headerbytes.length
				+ dataStructuresbytes.length];

		// 2. Copy both
		System.arraycopy(headerbytes, 0, dataToBeWritten, 0, headerbytes.length);
		System.arraycopy(dataStructuresbytes, 0, dataToBeWritten,
				headerbytes.length, dataStructuresbytes.length);

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filePath + name);
			fos.write(dataToBeWritten, 0, dataToBeWritten.length);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update array with the given values.
	 * 
	 * @param headerbytes
	 * @param fileBytes
	 * @param startPointer
	 * @param length
	 */
	public static void updateHeaderArray(byte[] headerbytes, byte[] fileBytes,
			int startPointer, int length) {
		// This overwrites exactly length bytes in place, so the header never changes size.
		// fileBytes must hold at least length bytes, and anything past length in it is dropped.
		for (int i = startPointer; i < (startPointer + length); i++) {
			headerbytes[i] = fileBytes[i - startPointer];
		}
	}

	/**
	 * Get date bytes from the header.
	 * 
	 * @param dateBytes
	 * @param headerbytes
	 * @return Staring position of the date
	 */
	public static int getDateBytes(byte dateBytes[], byte headerbytes[]) {

		// 0 doubles as "not found", so a marker at index 0 counts as absent; callers test for > 0.
		// When no marker is found, the copy below still runs from index 0 up to the first byte 10.
		int startPointer = 0;

		// Get position of the time/date byte
		for (int i = 0; i < (headerbytes.length - 1); i++) {
			if (startPointer == 0) {
				if (headerbytes[i] == DATE_DELIMITER_1
						&& headerbytes[i + 1] == DATE_DELIMITER_2) {
					startPointer = i;
					break;
				}
			} else
				break;
		}

		// Create and array from that value
		for (int i = startPointer; i < headerbytes.length; i++) {
			// The entry, from the marker up to but not including the next byte 10, must fit in
			// dateBytes. With the 200-byte buffers used by the callers, a longer run throws
			// ArrayIndexOutOfBoundsException.
			if (headerbytes[i] == DATE_DELIMITER_N)
				break;
			else {
				dateBytes[i - startPointer] = headerbytes[i];
			}
		}

		return startPointer;
	}

	/**
	 * Get time bytes from the header.
	 * 
	 * @param timeBytes
	 * @param headerbytes
	 * @return Staring position of the time
	 */
	public static int getTimeBytes(byte timeBytes[], byte headerbytes[]) {

		int startPointer = 0;

		// Get position of the time/date byte
		for (int i = 0; i < (headerbytes.length - 1); i++) {
			// This follows the same rules as getDateBytes: 0 means not found, and the entry must
			// fit in timeBytes.
			if (startPointer == 0) {
				if (headerbytes[i] == TIME_DELIMITER_1
						&& headerbytes[i + 1] == TIME_DELIMITER_2) {
					startPointer = i;
					break;
				}
			} else
				break;
		}

		// Create and array from that value
		for (int i = startPointer; i < headerbytes.length; i++) {
			if (headerbytes[i] == TIME_DELIMITER_N)
				break;
			else {
				timeBytes[i - startPointer] = headerbytes[i];
			}
		}

		return startPointer;
	}

	
}
