/*
 * Keeps the in-memory list of saved entries and persists it as XML in GrmWebApp.Cfg under the
 * app's files directory. load parses that file into GrmItem objects and save rewrites the whole
 * file from the list. Both use the same layout: XML_OBJ_STORE, then WebMgr holding Sys and Items,
 * with GRM elements for device entries and Group elements for group entries. The list methods
 * index straight into the ArrayList, so a bad index throws IndexOutOfBoundsException.
 * copyFileToSdcard copies the files under the files directory into one folder named a on external
 * storage.
 */
package com.dravitro.grmwebapp;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GrmManage {
    /**
     * Package-private, so code in this package can reach the list directly as well as through the
     * accessors.
     */
    ArrayList<GrmItem> grmItems;


    /**
     * Supplies getFilesDir for the config file path.
     */
    private GrmWebApplication thisapp;


    public GrmManage(GrmWebApplication thisapp){
        grmItems = new ArrayList<GrmItem>();

        this.thisapp = thisapp;
    }

    public int getCount(){
        return grmItems.size();
    }

    public GrmItem getItem(int i){
        return grmItems.get(i);
    }

    public void addItem(GrmItem grm){
        grmItems.add(grm);
    }

    public void removeItem(int i){
        grmItems.remove(i);
    }

    public void setItem(int i,GrmItem grm){
        grmItems.set(i,grm);
    }

    /**
     * Appends parsed entries to the current list without clearing it, so a second call duplicates
     * them. Any failure, including a missing file on first run, is only printed and keeps the
     * items already added.
     */
    public void load() {
        try {
            File file = new File(thisapp.getFilesDir(), "GrmWebApp.Cfg");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputStream inputStream = new FileInputStream(file);
            Document document = builder.parse(inputStream);
            inputStream.close();
            Element root = document.getDocumentElement();

            NodeList rootChildren = root.getChildNodes();
            // These positions match what save writes: WebMgr is the root's first child, and Items
            // is WebMgr's second child after Sys. Whitespace text nodes between elements would
            // shift them and make the Element cast throw.
            Element elementWebMgr = (Element) rootChildren.item(0);
            NodeList nodeList = elementWebMgr.getChildNodes();

            Element elementItems = (Element) nodeList.item(1);
            NodeList Items = elementItems.getChildNodes();
            for (int i = 0; i < Items.getLength(); i++) {
                GrmItem grmItem = new GrmItem();

                Element Item = (Element) Items.item(i);
                String itemTag = Item.getTagName();

                // GRM elements keep the name in a GRM attribute and Group elements in a Name
                // attribute. An element with any other tag is still added, with the defaults from
                // GrmItem's constructor.
                if (itemTag.equals("GRM")) {
                    grmItem.dispName = Item.getAttribute("Disp");  //显示名
                    grmItem.password = Item.getAttribute("Pass");
                    grmItem.name = Item.getAttribute("GRM");
                    grmItem.hv = Item.getAttribute("HV");
                    String showtoobar = Item.getAttribute("ShowToolbar");
                    // A missing ShowToolbar attribute reads as an empty string, which
                    // Integer.parseInt rejects, so loading stops at this item. Only 1 means the
                    // toolbar is shown.
                    grmItem.showToolbar = Integer.parseInt(showtoobar)==1;
                    grmItem.isDev = true;
                }else if (itemTag.equals("Group")) {
                    grmItem.dispName = Item.getAttribute("Disp");  //显示名
                    grmItem.password = Item.getAttribute("Pass");
                    grmItem.name = Item.getAttribute("Name");
                    grmItem.hv = Item.getAttribute("HV");
                    String showtoobar = Item.getAttribute("ShowToolbar");
                    grmItem.showToolbar = Integer.parseInt(showtoobar)==1;
                    grmItem.isDev = false;
                }

                grmItems.add(grmItem);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole document from grmItems and overwrites the file, so entries removed from
     * the list disappear from disk. Errors are only printed.
     */
    public void save(){
        try {
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document doc = dBuilder.newDocument();
            // root
            Element root = doc.createElement("XML_OBJ_STORE");

            Element webMgr = doc.createElement("WebMgr");
            // Sys
            Element sysinfo = doc.createElement("Sys");
            // Sys is appended before Items, so Items lands at child index 1, where load looks for
            // it.
            webMgr.appendChild(sysinfo);

            Element items = doc.createElement("Items");

            for(int i=0;i<grmItems.size();i++){
                GrmItem grmItem = grmItems.get(i);

                // isDev chooses the tag and the name attribute, mirroring the two branches in
                // load.
                if(grmItem.isDev){
                    // item
                    Element devItem= doc.createElement("GRM");
                    devItem.setAttribute("Disp",grmItem.dispName) ;
                    devItem.setAttribute("Pass",grmItem.password) ;
                    devItem.setAttribute("GRM",grmItem.name) ;
                    devItem.setAttribute("HV",grmItem.hv) ;
                    // Booleans are written as 1 or 0 to match the parse in load.
                    devItem.setAttribute("ShowToolbar",grmItem.showToolbar?"1":"0") ;

                    items.appendChild(devItem);

                }else{
                    Element grpItem= doc.createElement("Group");
                    grpItem.setAttribute("Disp",grmItem.dispName) ;
                    grpItem.setAttribute("Pass",grmItem.password) ;
                    grpItem.setAttribute("Name",grmItem.name) ;
                    grpItem.setAttribute("HV",grmItem.hv) ;
                    grpItem.setAttribute("ShowToolbar",grmItem.showToolbar?"1":"0") ;

                    items.appendChild(grpItem);
                }


            }
            webMgr.appendChild(items);

            // add
            root.appendChild(webMgr);
            doc.appendChild(root);

            File file = new File(thisapp.getFilesDir(), "GrmWebApp.Cfg");

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();

            FileOutputStream outputStream = new FileOutputStream(file);
            transformer.transform(new DOMSource(doc), new StreamResult(outputStream));
            outputStream.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 把应用的 files 目录中的文件复制到外部存储的 a 目录
     */
    public boolean copyFileToSdcard () {
        // Copies only when external storage is mounted; otherwise returns false without touching
        // anything.
        boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (hasSDCard) {
            String inputPath = thisapp.getFilesDir().getAbsolutePath();
            return copyFolder(inputPath);
        }
        else return false;
    }

    /**
     * 拷贝目录
     *
     * @param oldPath
     */
    public boolean copyFolder(String oldPath) {
        // Each file found, at any depth, is written directly into the a folder on external
        // storage, so same-named files from different subfolders overwrite one another. Returns
        // true once the listing loop finishes, and a nested call's result is ignored. An error at
        // this level returns false, including a path that is not a directory, for which list
        // returns null.
        boolean ret = false;
        try {

            File fold = new File(oldPath);

            String[] fileList = fold.list();//可以获取文件及其子目录地址
            File temp = null;
            for (int i = 0; i < fileList.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + fileList[i]);
                } else {
                    temp = new File(oldPath + File.separator + fileList[i]);
                }

                if (temp.isFile()) {//如果是文件,直接复制到外部存储的 a 目录
                    String name = temp.getName();//取得文件名字
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/a"+"/"+ name;
                    File newFile = new File(path);
                    newFile.getParentFile().mkdirs();//a 目录不存在时先创建
                    FileInputStream input = new FileInputStream(temp);//读入源文件
                    FileOutputStream output = new FileOutputStream(newFile);
                    // The copy uses 5 KB chunks; read returns -1 at the end of the file.
                    byte[] b = new byte[1024 * 5];
                    int len;
                    while ((len = input.read(b)) != -1) {
                        output.write(b, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                //如果是子目录,继续递归,其子目录下的文件也将逐一被复制到外部存储的 a 目录
                if (temp.isDirectory()) {
                    copyFolder(oldPath + "/" + fileList[i]);
                }
            }
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Copies source to dest in 1 KB chunks, creating or truncating dest, and closes both streams
     * in finally.
     */
    private void copyFileUsingFileStreams(File source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            input.close();
            output.close();
        }
    }
}
