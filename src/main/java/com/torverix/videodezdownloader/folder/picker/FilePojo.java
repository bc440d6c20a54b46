/*
 * Holds one directory entry's name and whether it is a folder, as listed by FolderPicker.
 */
package com.torverix.videodezdownloader.folder.picker;

public class FilePojo
{
    private String name;
    private boolean folder;

    public FilePojo(String name, boolean folder)
    {
        this.name = name;
        this.folder = folder;
    }

    public String getName()
    {
        return name;
    }

    public boolean isFolder()
    {
        return folder;
    }
}
