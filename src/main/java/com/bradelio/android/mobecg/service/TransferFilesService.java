/*
 * Uploads recorded files from the device's source folder to the first file server returned by a
 * login call, or copies them to a local copy folder, depending on the save setting. Each run logs
 * in, lists the files newest first, and decides what to do with each file from its age and two
 * persisted maps. One map holds names already transferred, with a date. The other holds names
 * partly sent, with the count of blocks sent so far. Small settled files go up whole, oversized
 * ones are split, and growing ones are cut into new files of whole one-minute block groups that
 * are uploaded one at a time. After the loop both maps are saved and a local broadcast tells
 * listeners the folder changed.
 */
package com.bradelio.android.mobecg.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.bradelio.android.mobecg.R;
import com.bradelio.android.mobecg.models.Settings;
import com.bradelio.android.mobecg.models.UserLoginResult;
import com.bradelio.android.mobecg.utils.ApiUtils;
import com.bradelio.android.mobecg.utils.PreferencesUtils;
import com.bradelio.android.mobecg.utils.SplitS2BinFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class TransferFilesService extends IntentService {

    private final static String TAG = "TransferFilesService";

    /**
     * Upper limit on the one-minute groups cut from a growing file in one pass; with G blocks per
     * group, a single piece holds at most 16G blocks.
     */
    private final static Integer MAX_BLOCKS_PER_EVENT = 16;

    /**
     * IntentService needs a no-argument constructor, and the name passed up is used for its worker
     * thread.
     */
    public TransferFilesService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Nothing is done unless the
     * login result says OK and lists at least one file server, because every upload goes to the
     * first server in that list.
     */
    @Override
    protected synchronized void onHandleIntent(Intent intent) {


        try {
            Log.e(TAG, "START FTP SERVICE");


            // Logs in afresh on each run with the stored user name and password; the token and
            // server list are handed to every upload below.
            UserLoginResult mLoginResult = ApiUtils.getToken(PreferencesUtils.getProfileSettings(getBaseContext()).getmUserName(), PreferencesUtils.getProfileSettings(getBaseContext()).getmPassWord());
            Settings mCurrentSetting = PreferencesUtils.getProfileSettings(getBaseContext());

            if (mLoginResult != null && mLoginResult.getmStatusMessage().contentEquals("OK") && mLoginResult.getmFileServers() != null && mLoginResult.getmFileServers().size() > 0) {
                // The source path is the external storage root plus a resource suffix. The same
                // string is rebuilt for every split, upload and delete call below, and file names
                // are appended directly to it.
                String path = Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder);
                Log.e("Files", "Path: " + path);
                File directory = new File(path);
                File[] files = directory.listFiles();
                // listFiles returns null when the folder is missing or unreadable, so an empty
                // array keeps the loop from failing.
                if (files == null) files = new File[0];
                Log.e("Files", "Size: " + files.length);

                //Sort from last to first file based on the modified date on file
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Comparing f2 to f1 reverses the natural order: a file modified at 2000
                        // ms sorts before one modified at 1000 ms.
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });

                // An entry in this map means the file was already sent and needs only deleting.
                // Either stored map may be absent, for example on the first run, so empty ones are
                // made.
                HashMap<String, Date> mTransferedHash = PreferencesUtils.getTransferredFilesHash(getBaseContext());

                if (mTransferedHash == null)
                    mTransferedHash = new HashMap<String, Date>();

                // Maps a growing file's name to how many blocks of it have already been cut out
                // and uploaded; that count is the start offset for its next piece.
                HashMap<String, Integer> mTransferringHash = PreferencesUtils.getCurrentlyTransferringFilesHash(getBaseContext());
                if (mTransferringHash == null)
                    mTransferringHash = new HashMap<String, Integer>();

                for (int i = 0; i < files.length; i++) {

                    //Check if the file has one of the transferable formats
                    if (files[i].getName().endsWith(getString(R.string.transfer_file_formats))) {
                        Log.e("TRANSFER", "FileName:" + files[i].getName());
                        long diff = new Date().getTime()
                                - files[i].lastModified();

                        Log.e("TRANSFER", "Current Date:" + new Date().getTime());
                        Log.e("TRANSFER", "Last Modified Date:" + files[i].lastModified());
                        Log.e("TRANSFER", "Difference :" + diff);

                        // Age in whole minutes, truncated: 5 min 59 s gives 5, which does not pass
                        // the greater-than-5 test below.
                        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                        // Setting 6 makes any name containing realtime count as settled whatever
                        // its real age, so it takes the first branch if it is in neither map.
                        if (files[i].getName().contains("realtime")) {
                            //Force transfer realtime files
                            diffMinutes = 6;
                        }

                        Log.e("INFO", "Last Modified before min:" + diffMinutes);
                        Log.e("INFO", "22Last Modified before min:" + mTransferedHash.get(files[i].getName()));

                        //check if file was modified more than 5 min ago
                        if (diffMinutes > 5 && mTransferedHash.get(files[i].getName()) == null && mTransferringHash.get(files[i].getName()) == null) {

                            //File is less than the size limit
                            if (fileSizeInMb(files[i].length()) < Double.valueOf(PreferencesUtils.getProfileSettings(getBaseContext()).getDefaultMemLimit())) {
                                // The whole file is uploaded in one call. On success it is
                                // recorded, and in delete mode it is removed from disk and dropped
                                // from the map again.
                                if (transferFileRESTful(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName(), mLoginResult, mCurrentSetting)) {
                                    Log.e("TRANSFER", "SUCCESSFUL:" + files[i].getName());

                                    mTransferedHash.put(files[i].getName(), new Date());

                                    // Delete mode is on when the operational mode setting equals
                                    // the delete-yes resource string; the same test gates every
                                    // delete below.
                                    if (PreferencesUtils.getProfileSettings(getBaseContext()).getOperationalMode().contentEquals(getString(R.string.delete_yes_value)))
                                        if (deleteSingleFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName())) {
                                            Log.e("DELETED", "SUCCESSFUL:" + files[i].getName());
                                            mTransferedHash.remove(files[i].getName());
                                        }
                                }
                                //File exceeded the size limit, split it
                            } else if (fileSizeInMb(files[i].length()) >= Double.valueOf(PreferencesUtils.getProfileSettings(getBaseContext()).getDefaultMemLimit())) {
                                // An oversized file is split by the configured period instead of
                                // uploaded. The pieces it writes are not in the array listed at
                                // the start, so they are handled on a later run. After a
                                // successful split, the source is looked up under its name with
                                // .old appended and deleted.
                                boolean isSuccessfulSplit = SplitS2BinFile.splitBinaryFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName(), mCurrentSetting.getmSplitPeriod());
                                if (isSuccessfulSplit) {
                                    if (deleteSingleFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName() + ".old")) {
                                        Log.e("DELETED", "SUCCESSFUL:" + files[i].getName());
                                        mTransferedHash.remove(files[i].getName());
                                    }
                                }

                            }
                            //file was sent and is available for deletion
                        } else if (mTransferedHash.get(files[i].getName()) != null) {
                            // For an already recorded file, delete mode removes it and drops it
                            // from both maps. With deletion off the entry stays and nothing is
                            // sent again.
                            if (PreferencesUtils.getProfileSettings(getBaseContext()).getOperationalMode().contentEquals(getString(R.string.delete_yes_value))) {
                                if (deleteSingleFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName())) {
                                    Log.e("DELETED", "SUCCESSFUL:" + files[i].getName());
                                    mTransferedHash.remove(files[i].getName());
                                    mTransferringHash.remove(files[i].getName());
                                }
                            }

                            //file was not transfer before, check if the time constraint is met
                        } else if (mTransferedHash.get(files[i].getName()) == null) {
                            //Recently modified file, send only the new complete groups of blocks
                            if (diffMinutes <= 48) {
                                // Reached when the file is at most 5 minutes old or is already
                                // partly sent. A missing count means nothing has been sent yet, so
                                // cutting starts at block 0.
                                Integer mCount = mTransferringHash.get(files[i].getName());
                                if (mCount == null) mCount = 0;
                                // The block count is read fresh each run because the file may
                                // still be growing.
                                int mCurrentTotalNrOfBlocksInFile = SplitS2BinFile.calculateNumberOfBlocks(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName());

                                //Checking if there are new blocks that can be send
                                if ((mCurrentTotalNrOfBlocksInFile - mCount) > SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN) {
                                    // Integer division drops the incomplete last group. With G
                                    // blocks per group, a count of 2G and 5G+3 blocks in the file,
                                    // 3G+3 remain, so 3 groups are cut and 3 blocks wait. The test
                                    // above is strict, so exactly G new blocks also wait for
                                    // another run.
                                    int mBlocksForLoop = (mCurrentTotalNrOfBlocksInFile - mCount) / SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN;
                                    if (mBlocksForLoop <= MAX_BLOCKS_PER_EVENT) {
                                        // Cuts the blocks from the stored count onward into a new
                                        // file and returns its name; null or empty means no piece
                                        // was made and nothing changes.
                                        String successfulSplitName = SplitS2BinFile.splitActualFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName(), mCount, mBlocksForLoop * SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN);
                                        if (successfulSplitName != null && successfulSplitName.length() > 0) {
                                            boolean isTransferSuccessful = transferFileRESTful(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), successfulSplitName, mLoginResult, mCurrentSetting);

                                            if (isTransferSuccessful) {
                                                //Update Transferring Hash with the current read blocks
                                                mTransferringHash.put(files[i].getName(), mCount + mBlocksForLoop * SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN);
                                                // Saved straight away rather than only at the end of
                                                // the run, so an exception later in the loop does
                                                // not cause this piece to be cut and sent again.
                                                PreferencesUtils.setCurrentlyTransferringFilesHash(getBaseContext(), mTransferringHash);

                                                //Add file to available items for delete
                                                mTransferedHash.put(successfulSplitName, new Date());

                                                //We can delete only the current transferred file (There might be new data inserted in the file during the transfer and to will be transfered later)
                                                if (PreferencesUtils.getProfileSettings(getBaseContext()).getOperationalMode().contentEquals(getString(R.string.delete_yes_value)))
                                                    if (deleteSingleFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), successfulSplitName)) {
                                                        Log.e("DELETED", "SUCCESSFUL:" + successfulSplitName);
                                                        mTransferedHash.remove(successfulSplitName);
                                                    }
                                            }

                                        }

                                        //There are more items do be send then the max set by MAX_BLOCKS_PER_EVENT, an our on this case we need to skip the block that exceeded the MAX_BLOCKS_PER_EVENT
                                    } else {
                                        //Transfer the last MAX_BLOCKS_PER_EVENT groups of blocks
                                        String successfulSplitName = SplitS2BinFile.splitActualFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName(), mCurrentTotalNrOfBlocksInFile - MAX_BLOCKS_PER_EVENT * SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN, MAX_BLOCKS_PER_EVENT * SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN);
                                        if (successfulSplitName != null && successfulSplitName.length() > 0) {

                                            boolean isTransferSuccessful = transferFileRESTful(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), successfulSplitName, mLoginResult, mCurrentSetting);
                                            if (isTransferSuccessful) {
                                                //In case of success add to hash the latest transfered block id
                                                mTransferringHash.put(files[i].getName(), mCurrentTotalNrOfBlocksInFile);
                                                // The stored count becomes the full block total, so
                                                // the next run starts after the last sent block.
                                                // After that, the blocks from the old count, (groups
                                                // minus 16) times G of them, are cut into a separate
                                                // file that is not uploaded in this pass.
                                                PreferencesUtils.setCurrentlyTransferringFilesHash(getBaseContext(), mTransferringHash);

                                                //Add the current MAX_BLOCKS_PER_EVENT blocks to the Available file for delete but skip the other blocks
                                                mTransferedHash.put(successfulSplitName, new Date());
                                                //We can delete only the current transferred file (There might be new data inserted in the file during the transfer and to will be transfered later)
                                                if (PreferencesUtils.getProfileSettings(getBaseContext()).getOperationalMode().contentEquals(getString(R.string.delete_yes_value)))
                                                    if (deleteSingleFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), successfulSplitName)) {
                                                        Log.e("DELETED", "SUCCESSFUL:" + successfulSplitName);
                                                        mTransferedHash.remove(successfulSplitName);
                                                    }

                                                //Split out the skipped blocks between the already transferred ones and the sent ones
                                                SplitS2BinFile.splitActualFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName(), mCount, (mBlocksForLoop - MAX_BLOCKS_PER_EVENT) * SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN);
                                            }
                                        }

                                    }
                                }

                                //Older file, send the remaining blocks
                            } else {
                                // Only files already in the partly-sent map reach here, because an
                                // older file without an entry took the first branch. Here the
                                // remaining blocks are sent, including an incomplete last group.
                                Integer mCount = mTransferringHash.get(files[i].getName());
                                if (mCount == null) mCount = 0;
                                int mCurrentTotalNrOfBlocksInFile = SplitS2BinFile.calculateNumberOfBlocks(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName());

                                //Checking if there are new blocks that can be send
                                if (mCurrentTotalNrOfBlocksInFile > mCount) {
                                    // Above 16 groups, only 16G blocks are sent from the count and
                                    // the rest waits for later runs. Otherwise all remaining
                                    // blocks go out in one final piece.
                                    int mBlocksForLoop = (mCurrentTotalNrOfBlocksInFile - mCount) / SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN;
                                    //If there more data than the maximum limit per event
                                    if (mBlocksForLoop > MAX_BLOCKS_PER_EVENT) {
                                        mBlocksForLoop = MAX_BLOCKS_PER_EVENT;

                                        String successfulSplitName = SplitS2BinFile.splitActualFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName(), mCount, mBlocksForLoop * SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN);
                                        if (successfulSplitName != null && successfulSplitName.length() > 0) {
                                            boolean isTransferSuccessful = transferFileRESTful(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), successfulSplitName, mLoginResult, mCurrentSetting);

                                            if (isTransferSuccessful) {
                                                //Update Transferring Hash with the current read blocks
                                                mTransferringHash.put(files[i].getName(), mCount + mBlocksForLoop * SplitS2BinFile.TOTAL_DATA_STRUCTURES_FOR_ONE_MIN);
                                                PreferencesUtils.setCurrentlyTransferringFilesHash(getBaseContext(), mTransferringHash);

                                                //Add file to available items for delete
                                                mTransferedHash.put(successfulSplitName, new Date());

                                                //We can delete only the current transferred file (There might be new data inserted in the file during the transfer and to will be transferred later)
                                                if (PreferencesUtils.getProfileSettings(getBaseContext()).getOperationalMode().contentEquals(getString(R.string.delete_yes_value)))
                                                    if (deleteSingleFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), successfulSplitName)) {
                                                        Log.e("DELETED", "SUCCESSFUL:" + successfulSplitName);
                                                        mTransferedHash.remove(successfulSplitName);
                                                    }

                                            }

                                        }
                                    } else {
                                        // The length is the total minus the count, not whole
                                        // groups: with a count of 32G and 32G+7 blocks, the final
                                        // piece holds the last 7.
                                        String successfulSplitName = SplitS2BinFile.splitActualFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName(), mCount, mCurrentTotalNrOfBlocksInFile - mCount);
                                        if (successfulSplitName != null && successfulSplitName.length() > 0) {
                                            boolean isTransferSuccessful = transferFileRESTful(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), successfulSplitName, mLoginResult, mCurrentSetting);

                                            if (isTransferSuccessful) {
                                                //Remove the big file from the transferring hash
                                                mTransferringHash.remove(files[i].getName());
                                                // Once the tail is sent, the file leaves the
                                                // partly-sent map, and both it and its piece are
                                                // recorded with one shared time. The next run
                                                // therefore takes the already-transferred branch for
                                                // them.
                                                Date mCurrentDate = new Date();
                                                //Add big file to transfered hash
                                                mTransferedHash.put(files[i].getName(), mCurrentDate);

                                                //Add splitted item also to transfered hash
                                                mTransferedHash.put(successfulSplitName, mCurrentDate);


                                                //We can delete only the current transferred file (There might be new data inserted in the file during the transfer and to will be transfered later)
                                                if (PreferencesUtils.getProfileSettings(getBaseContext()).getOperationalMode().contentEquals(getString(R.string.delete_yes_value)))
                                                    if (deleteSingleFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), successfulSplitName)) {
                                                        Log.e("DELETED", "SUCCESSFUL:" + successfulSplitName);
                                                        mTransferedHash.remove(successfulSplitName);
                                                    }

                                                // The piece is deleted before the source file; if
                                                // either delete fails, that name stays in the
                                                // transferred map so a later run can delete it.
                                                if (PreferencesUtils.getProfileSettings(getBaseContext()).getOperationalMode().contentEquals(getString(R.string.delete_yes_value)))
                                                    if (deleteSingleFile(Environment.getExternalStorageDirectory().toString() + getString(R.string.default_source_folder), files[i].getName())) {
                                                        Log.e("DELETED", "SUCCESSFUL:" + files[i].getName());
                                                        mTransferedHash.remove(files[i].getName());
                                                    }


                                            }

                                        }
                                    }
                                }


                            }

                            // Logged after every pass through this branch, whichever sub-branch
                            // ran.
                            Log.e("ERROR", "File just Created, and used by other process");
                        }
                    }
                }

                //Update transferred files
                PreferencesUtils.setTransferredFilesHash(getBaseContext(), mTransferedHash);
                // Apart from the partial counts saved after each piece, the maps are saved only
                // here. An exception inside the loop jumps to the catch below, so names added to
                // the transferred map in this run are then not saved.
                PreferencesUtils.setCurrentlyTransferringFilesHash(getBaseContext(), mTransferringHash);
                // Sent after every successful login, even when no file was handled, so receivers
                // of this action can refresh.
                Intent intentSendData = new Intent(PreferencesUtils.UPDATE_ON_FILE_SYSTEM);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentSendData);

            } else {
                // Reached when login returned null, a status other than OK, or no file servers;
                // nothing is uploaded and the stored maps are left as they are.
                Log.e("ERROR", "Not Connected to the server");
                Log.e("ERROR", "BUSY INFO:" + mCurrentSetting.getmIsBusy());
                Log.e("ERROR", "Current Sett:" + mCurrentSetting);
                Log.e("ERROR", "Log Resu:" + (mLoginResult != null ? mLoginResult.getmFileServers() : null));
                Log.e("ERROR", "Log Resu1:" + mLoginResult);
            }
        } catch (Exception ftpException) {
            // Any exception from login, settings parsing or file work ends the run here, and only
            // its message is logged.
            Log.e(TAG, "Error occured " + ftpException.getMessage());

        }
    }


    //File size functions
    //Compute file size in megabytes
    private double fileSizeInMb(long length) {
        // Converts bytes to megabytes in base 1024: 5,242,880 bytes gives 5.0, which the caller
        // compares with the memory limit setting.
        return length / 1024.0 / 1024.0;
    }


    /**
     * Returns true when the file is strictly below the configured limit. The limit is a string
     * parsed as a double, so a non-numeric value throws NumberFormatException to the caller.
     */
    private boolean fileSizeConstraintIsMet(long length) {
        boolean fileSizeReachedLimit = false;

        double dataMb = length / 1024.0 / 1024.0;
        if (dataMb < Double.valueOf(PreferencesUtils.getProfileSettings(getBaseContext()).getDefaultMemLimit())) {
            Log.e("CHECK", "File Can Be transfered " + dataMb);
            fileSizeReachedLimit = true;
        }

        return fileSizeReachedLimit;
    }


    /**
     * The path is built by plain concatenation, so the folder must end with a separator. Returns
     * false when the file does not exist or the delete throws; the exception is printed, not
     * rethrown.
     */
    private boolean deleteSingleFile(String folder, String fileName) {
        try {
            File f1 = new File(folder + fileName);
            if (f1.exists())
                return f1.delete();
        } catch (Exception e) {
            System.out.println(e);
        }
        return false;
    }

    /**
     * Method to upload the recorded information to the server. The information can be saved on the local device only, on the remote device only
     * or both. Based on the user settings
     *
     * @param path This parameter contains the folder of the local recorded file
     * @param name This parameter contains the name of the file
     * @param result This parameter contains the login token and the file servers
     * @param mCurrentSetting This parameters contains all the user settings for the service
     * @return boolean true in case the operation was successful, false in case of error
     */
    private boolean transferFileRESTful(String path, String name, UserLoginResult result, Settings mCurrentSetting) {
        // The result stays false unless the upload succeeds, or, when no upload is attempted, the
        // local copy block finishes.
        Boolean mOverallResult = false;
        boolean mShouldReturn = false;
        // The upload runs unless the setting is local-only. mShouldReturn is set before the call,
        // so from then on the result is the upload's answer, and it stays false if the upload
        // throws.
        if (!mCurrentSetting.getmSaveLocally().equals(getString(R.string.save_local_only_value))) {
            try {
                File myFile = new File(path + name);
                mShouldReturn = true;
                // Always uses the first server in the list; the caller has already checked that
                // the list is not empty.
                mOverallResult = ApiUtils.uploadData(result.getmToken(), name, myFile, result.getmFileServers().get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The copy runs unless the setting is remote-only. Local-only copies and returns true,
        // remote-only returns the upload result, and any other value does both but returns the
        // upload result alone.
        if (!mCurrentSetting.getmSaveLocally().equals(getString(R.string.save_remote_only_value))) {
            try {
                //Create the copy folder if it does not exist
                String CopyPath = Environment.getExternalStorageDirectory().toString() + getString(R.string.default_copy_folder);
                File folder = new File(CopyPath);
                boolean success = true;
                if (!folder.exists()) {
                    // mkdir makes only the last folder level, so the parent must exist; if it
                    // fails, the copy and CSV export are skipped.
                    success = folder.mkdir();
                }
                if (success) {
                    FileUtils.copyFile(new File(path + name), new File(CopyPath + name));

                    // The export runs on the copy, using the copy folder and the same name.
                    SplitS2BinFile.exportToCsvFromC(CopyPath, name);
                }

                // With no upload, true is returned whenever this block ends without an
                // IOException, whether or not the folder could be made; other exception types
                // propagate to the caller.
                if (mShouldReturn == false)
                    mOverallResult = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return mOverallResult;
    }

    /**
     * Sends the raw bytes of one file over TCP to the address and port from settings, with a 2 s
     * connect and read timeout. Returns true once the socket is closed without an IOException.
     */
    private boolean transferFileSocket(String folder, String fileName) {
        boolean mTransferSuccessful = false;
        try {

            Socket sock = new Socket();

            sock.setSoTimeout(2000);
            // The port setting is parsed with Integer.parseInt, and a NumberFormatException from
            // it is not caught here.
            sock.connect(new InetSocketAddress(PreferencesUtils.getProfileSettings(getBaseContext()).getServerIPAdress(), Integer.parseInt(PreferencesUtils.getProfileSettings(getBaseContext()).getServerPortNumber())), 2000);

            System.out.println("Connecting...");
            // read the file to send
            File myFile = new File(folder + fileName);
            // The buffer is sized from the file length cast to int and filled by a single read
            // call.
            byte[] mybytearray = new byte[(int) myFile.length()];

            FileInputStream fis = new FileInputStream(myFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            bis.read(mybytearray, 0, mybytearray.length);
            OutputStream os = sock.getOutputStream();
            System.out.println("Sending...");
            os.write(mybytearray, 0, mybytearray.length);
            os.flush();

            sock.close();
            mTransferSuccessful = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return mTransferSuccessful;
    }

    /**
     * Uploads one file over SFTP with JSch, logging in with the stored user name and password to
     * the host, port and folder held in string resources. Returns true only when every step runs
     * without an exception.
     */
    private boolean transferFileFTP(String location, String fileName) {
        boolean transferOperationSuccessful = false;


        try {

            JSch jsch = new JSch();


            String user = PreferencesUtils.getProfileSettings(getBaseContext()).getmUserName();
            String host = getString(R.string.sftp_address);
            int port = Integer.valueOf(getString(R.string.sftp_port));

            Session session = jsch.getSession(user, host, port);
            session.setPassword(PreferencesUtils.getProfileSettings(getBaseContext()).getmPassWord());

            Properties config = new Properties();
            // Host key checking is turned off, so the connection proceeds without a known-hosts
            // entry for the server.
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);

            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.setInputStream(System.in);
            channel.setOutputStream(System.out);
            channel.connect();
            ChannelSftp channelSftp = (ChannelSftp) channel;

            channelSftp.cd(getString(R.string.sftp_upload_folder));
            File f1 = new File(location + fileName);


            // Mode 0 is ChannelSftp.OVERWRITE, which replaces any remote file of the same name.
            channelSftp.put(new FileInputStream(f1), f1.getName(), 0);


            channelSftp.exit();
            session.disconnect();

            transferOperationSuccessful = true;

        } catch (Exception e) {
            System.out.println(e);
        }

        return transferOperationSuccessful;
    }

    public boolean isFileOpened(File file) {
        FileChannel channel = null;
        boolean res = false;
        try {
            channel = new RandomAccessFile(file, "rw").getChannel();

            FileLock lock = channel.lock();
            try {
                // Try acquiring the lock without blocking. This method returns
                // null or throws an exception if the file is already locked.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                // File is already locked in this thread or virtual machine
                res = true;
                lock.release();
            } finally {
                lock.release();
            }
        } catch (Exception e) {
            res = false;
        }
        return res;

    }



}
