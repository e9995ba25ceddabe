/*
 * Base for library tabs that holds a pending scroll target, -1 meaning none.
 */
package com.velritia.collage.ui.main.fragment;

import com.velritia.collage.ui.common.BaseFragment;

public class BaseLibFragment extends BaseFragment{
    //当屏幕可见时，需要展示到某个位置
    protected int position = -1;//先存放屏幕展示后再处理

    public void setPosition(int position) {
        this.position = position;
    }

}
