// Stand-in for the host's TreeNode: only what the project calls, written from its callers.
// A node of a tree shown by a tree control: id, parent id, text, data, type, long number, whether
// it shows opened, and its children (null until children are set or added). A plain bean, so it
// goes to and from JSON (callers keep trees in the page cache).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private Object data;
    private String type;
    private String longNumber;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /**
     * This node or the first node below it (depth first) whose id equals id, looking at most
     * depth levels down; null when there is none.
     */
    public TreeNode getTreeNode(String id, int depth) {
        if (id == null ? this.id == null : id.equals(this.id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Adds to result this node and every node below it (depth first, at most depth levels down)
     * whose text contains text, handing each one found to onFound; returns result.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String text, Consumer<TreeNode> onFound,
            int depth) {
        if (this.text != null && text != null && this.text.contains(text)) {
            result.add(this);
            if (onFound != null) {
                onFound.accept(this);
            }
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(result, text, onFound, depth - 1);
            }
        }
        return result;
    }

    /** Removes the first node (depth first) with this id from below this node. */
    public void deleteChildNode(String id) {
        removeChild(id);
    }

    private boolean removeChild(String id) {
        if (children == null) {
            return false;
        }
        Iterator<TreeNode> it = children.iterator();
        while (it.hasNext()) {
            TreeNode child = it.next();
            if (id == null ? child.getId() == null : id.equals(child.getId())) {
                it.remove();
                return true;
            }
            if (child.removeChild(id)) {
                return true;
            }
        }
        return false;
    }
}
