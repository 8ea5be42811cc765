/*
 * Shows the sub-items of one category, taken from the list held by the SortViewModel that is
 * shared through the activity. newInstance stores a page index in the arguments, and initUI reads
 * it back. Each emission of listLiveData then replaces the adapter's data with the slave list of
 * the entry at that index. Tapping an item opens SortListActivity with it, but only if the item
 * has an id.
 */
package com.raltazo.jewelry.ui.sort

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.extension.loadCropImage
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Slave
import com.raltazo.jewelry.viewmodel.SortViewModel

class SlaveFragment : ViewModelFragment<SortViewModel>(R.layout.fragment_sort_slave) {

    companion object {

        /**
         * The index picks which entry of listLiveData this page shows; SortFragment passes its
         * ViewPager2 page position, so page 2 shows the slave list of entry 2.
         */
        fun newInstance(index: Int = 0) = SlaveFragment().apply {
            Bundle().apply {
                putInt("EXTRA_KEY", index)
            }.let {
                arguments = it
            }
        }

    }

    /**
     * The view model comes from the activity's store, so this fragment and SortFragment get the
     * same SortViewModel and observe the same listLiveData.
     */
    override val viewModel: Lazy<SortViewModel> = createViewModelLazy(SortViewModel::class,
        { requireActivity().viewModelStore }, { requireActivity().defaultViewModelProviderFactory })


    private val mAdapter = object : BaseQuickAdapter<Slave, BaseViewHolder>(R.layout.item_sort_slave) {
        override fun convert(holder: BaseViewHolder, item: Slave) {
            holder.setText(R.id.tv_name, item.name).getView<ImageView>(R.id.ivGood)
                .apply {
                    // When item.image is null, no image is loaded into ivGood.
                    item.image?.let { loadCropImage(it) }
                }
        }
    }


    /**
     * This stays null when the fragment has no arguments, since arguments?.getInt then yields
     * null; the observer then leaves the adapter untouched.
     */
    private var index: Int? = 0


    override fun initUI() {
        index = arguments?.getInt("EXTRA_KEY")

        initRecyclerView()
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            mAdapter.setOnItemClickListener { _, _, position ->
                if (mAdapter.data[position].id != null)
                    SortListActivity.startActivity(requireContext(), mAdapter.data[position])
            }
            this.adapter = mAdapter
        }
    }

    override fun initViewModel() {
        viewModel.value.listLiveData.observe(this, Observer {
            index?.let { position ->
                mAdapter.setNewInstance(it[position].slave?.toMutableList())
            }
        })
    }
}
