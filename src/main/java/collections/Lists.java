package collections;

import java.util.ArrayList;
import java.util.List;

public class Lists
{
    /**
     * The element of a one-element list; null for an empty or longer list.
     */
    public static <T> T pickOne(List<T> list)
    {
        return list != null && list.size() == 1 ? list.get(0) : null;
    }

    public static <T> List<T> copyList(List<T> list)
    {
        return new ArrayList<>(list);
    }
}
