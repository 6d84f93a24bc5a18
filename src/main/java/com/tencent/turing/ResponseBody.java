/*
 * Reply envelope holding a return code, an error code and a list of ResponseItem entries at tags 0
 * to 2. Zero codes and a null list are omitted when writing.
 */
package com.tencent.turing;

import java.util.ArrayList;

public final class ResponseBody extends JceStruct
{
    private int retCode = 0;
    private int errorCode = 0;
    public ArrayList<ResponseItem> itemList = null;

    @Override
    public void writeTo(JceOutputStream os)
    {
        if (retCode != 0)
            os.write(retCode, 0);
        if (errorCode != 0)
            os.write(errorCode, 1);
        if (itemList != null)
            os.write(itemList, 2);
    }

    /**
     * Passed to readList as the element template; it holds a single ResponseItem.
     */
    private static ArrayList<ResponseItem> itemTemplate = new ArrayList<ResponseItem>();
    static
    {
        ResponseItem item = new ResponseItem();
        itemTemplate.add(item);
    }

    @Override
    public void readFrom(JceInputStream is)
    {
        retCode = is.read(retCode, 0, false);
        errorCode = is.read(errorCode, 1, false);
        itemList = (ArrayList<ResponseItem>) is.readList(itemTemplate, 2,
                false);
    }
}
