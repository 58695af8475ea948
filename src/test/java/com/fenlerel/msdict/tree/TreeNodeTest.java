/*
 * Exercises TreeNode: adding items and groups, the four sorts, moving an item into a group,
 * lookups by link and by named position, and deep copying.
 */
package com.fenlerel.msdict.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TreeNodeTest {
    /**
     * Joins child titles with spaces; trim removes the trailing one, so a node without children
     * gives "".
     */
    static String titles(TreeNode node) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < node.getChildCount(); i++)
            sb.append(node.getChildTitle(i)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void groupsItemsMovesSortsAndCopies() {
        TreeNode root = new TreeNode("root", null, 0);
        root.addItem("beta", "l-b");
        root.addItem("Alpha", "l-a");
        root.addGroup("group");
        // an item goes in before the items already there
        assertEquals("group Alpha beta", titles(root));
        assertEquals(2, root.countItems());

        // Every sort reorders only the items and leaves the group first. Sorting by title puts
        // "Alpha" before "beta".
        root.sortAscending();
        assertEquals("group Alpha beta", titles(root));
        root.sortDescending();
        assertEquals("group beta Alpha", titles(root));
        root.sortByIndexDescending();
        assertEquals("group Alpha beta", titles(root));
        // Ascending index order gives beta then Alpha, the order in which addItem was called.
        root.sortByIndexAscending();
        assertEquals("group beta Alpha", titles(root));

        TreeNode alpha = root.findByLink("l-a");
        TreeNode group = root.getGroupChild(0);
        // After the move, alpha's parent is the group, and the root still finds it by link.
        assertEquals(0, alpha.moveInto(group));
        assertSame(group, alpha.getParent());
        assertEquals("group beta", titles(root));
        assertSame(alpha, root.findByLink("l-a"));
        assertEquals(0, root.indexOfLink("l-a"));
        // the group before it is passed over
        assertSame(root.findByLink("l-b"), root.getNthNamedChild(1));

        TreeNode copy = root.deepCopy();
        // Renaming inside the copy leaves the original's title alone, so the copy shares no nodes
        // with it.
        copy.findByLink("l-a").setTitle("changed");
        assertEquals("Alpha", alpha.getTitle());
        assertEquals("changed", copy.getChild(0).getChildTitle(0));
        assertNull(copy.findByLink("l-none"));
    }
}
