// Stand-in for the host's AbstractTreeListPlugin: only what the project calls, written from its callers.
// A tree list's plugin: keeps the tree model it is given (setTreeModel) and answers getTreeModel();
// the tree events are empty and overridable.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private ITreeModel treeModel;

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(ITreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void search(SearchEnterEvent evt) {
    }
}
