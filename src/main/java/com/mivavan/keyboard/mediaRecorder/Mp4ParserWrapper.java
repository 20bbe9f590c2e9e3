/*
 * Joins two MP4 recordings end to end with mp4parser. The three-argument append builds a new movie
 * whose tracks are each first-file track followed by the matching second-file track, and writes it
 * to the given path. The two-argument append uses it to grow the first file in place through a
 * temporary file and then deletes the second file. copyFile and copy move raw bytes between files.
 */
package com.mivavan.keyboard.mediaRecorder;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import android.util.Log;

import com.mivavan.keyboard.Util.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.List;

public class Mp4ParserWrapper {
    public static void append(String filepath1, String filepath2, String output) throws IOException {
        FileDataSourceImpl dataSource2 = new FileDataSourceImpl(filepath2);
        FileDataSourceImpl dataSource1 = null;
        try {
            dataSource1 = new FileDataSourceImpl(filepath1);
            Movie movie2 = MovieCreator.build(dataSource2);
            Movie movie1 = MovieCreator.build(dataSource1);
            Movie finalMovie = new Movie();

            List<Track> movie2Tracks = movie2.getTracks();
            List<Track> movie1Tracks = movie1.getTracks();

            // Tracks are paired by index, up to the smaller track count: with two tracks in the
            // first file and one in the second, only the first pair is written, so both files must
            // list their tracks in the same order.
            for (int i = 0; i < movie2Tracks.size() && i < movie1Tracks.size(); i++)  {
                finalMovie.addTrack(new AppendTrack(movie1Tracks.get(i), movie2Tracks.get(i)));
            }

            Container out = new DefaultMp4Builder().build(finalMovie);
            FileOutputStream outputStream = new FileOutputStream(new File(String.format(output)));
            out.writeContainer(Channels.newChannel(outputStream));
            outputStream.close();
        } finally {
            if (dataSource1 != null) {
                dataSource1.close();
            }
            dataSource2.close();
        }
    }

    public static boolean append(String filepath1, String filepath2) {
        boolean isAppendSuccess = false;

        try {
            File file1 = new File(filepath1);
            File file2 = new File(filepath2);

            // A non-empty first file is merged with the second into "<first>.tmp", which is then
            // copied over the first. Success needs both the second file and the temp file deleted;
            // if deleting the second fails, the temp is left in place.
            if(file1.exists() && file1.length() > 0) {
                String filepathTemp = filepath1 + ".tmp";
                Mp4ParserWrapper.append(filepath1, filepath2,  filepathTemp);

                copyFile(filepathTemp, filepath1);

                File fileTemp = new File(filepathTemp);
                if(file2.delete() && fileTemp.delete()) {
                    isAppendSuccess = true;
                }
            }
            else if(file1.exists() || file1.createNewFile()) {
                copyFile(filepath2, filepath1);

                isAppendSuccess = file2.delete();
            }
        } catch (IOException e) {
            Log.e(Mp4ParserWrapper.class.getSimpleName(), "Append two mp4 files exception", e);
            Logging.e(e);
        }

        return isAppendSuccess;
    }

    private static void copy(FileInputStream inputStream, FileOutputStream outputStream)  throws IOException {
        byte[] buffer = new byte[1024];
        int numRead;

        // read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
        // actually read, at most 1024.
        while( (numRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, numRead);
        }
    }

    private static void copyFile(String source, String dest) throws IOException {
        FileInputStream istream = new FileInputStream(source);
        FileOutputStream ostream = new FileOutputStream(dest);

        copy(istream, ostream);

        istream.close();
        ostream.close();
    }
}
