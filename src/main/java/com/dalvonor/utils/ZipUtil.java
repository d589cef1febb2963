/*
 * Writes one or more files or folder trees into a single zip file. ZipFiles walks each source
 * recursively and names each entry relative to that source's parent folder. For example, a source
 * "/d/b" gives entries that start with "b/". An empty folder gets a directory entry whose name
 * ends in the separator. The stream is finished and closed only after every source has been
 * written.
 */
package com.dalvonor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    public static void ZipFolder(String srcFiles , String zipFile) throws Exception {
        ZipFolder(new String[] {srcFiles}, zipFile);
    }

    public static void ZipFolder(String [] srcFolders , String zipFile) throws Exception {
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

        for (String srcFolder:srcFolders) {
            File file = new File(srcFolder);
            // Ends with a separator so that ZipFiles can join this path directly with the file
            // name.
            String filePath = file.getParent() + File.separator;
            ZipFiles(filePath, file.getName(), zipOut, file.getParent());
        }
        zipOut.finish();
        zipOut.close();
    }

    private static void ZipFiles(String folderPath , String fileName , ZipOutputStream zipOut, String zipParent)throws Exception {
        if(zipOut == null) {
            return;
        }
        File file = new File(folderPath + fileName);
        if(file.isFile()) {
            // Strips the parent prefix. For example, folderPath "/d/b/c/" with zipParent "/d"
            // becomes "b/c/", so the file x.txt becomes the entry "b/c/x.txt".
            String zipContainer = folderPath.replace(zipParent+File.separator, "");
            ZipEntry zipEntry = new ZipEntry(zipContainer + fileName);
            FileInputStream inputStream = new FileInputStream(file);
            zipOut.putNextEntry(zipEntry);
            int len = 0;
            byte[] buffer = new byte[4096];
            // Copies in chunks of 4096 bytes until read returns -1 at the end of the file.
            while((len=inputStream.read(buffer)) != -1) {
                zipOut.write(buffer,0,len);
            }
            inputStream.close();
            zipOut.closeEntry();
        } else {
            String fileList[] = file.list();
            if(fileList.length <= 0) {
                String zipContainer = folderPath.replace(zipParent+File.separator, "");
                ZipEntry zipEntry = new ZipEntry(zipContainer+fileName+File.separator);
                zipOut.putNextEntry(zipEntry);
                zipOut.closeEntry();
            }
            for(int i=0; i<fileList.length; i++) {
                // Each recursive call appends "/" to the path, so deeper entries keep their folder
                // chain relative to zipParent.
                ZipFiles(folderPath+fileName+"/", fileList[i], zipOut, zipParent);
            }
        }
    }

}
