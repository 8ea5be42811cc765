/*
 * Shows a category list next to a ViewPager2 that has one SlaveFragment page per category, and
 * both are driven by listLiveData of the SortViewModel shared through the activity. initData asks
 * the view model for the categories. Each emission fills SortAdapter and rebuilds the pager for
 * the new list. A tap in the list moves the pager to the same position, and a page change writes
 * selectedPosition back into the list adapter and redraws it, which keeps the two in step.
 */
package com.raltazo.jewelry.ui.sort

import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.SortAdapter
import com.raltazo.jewelry.entity.Sort
import com.raltazo.jewelry.viewmodel.SortViewModel

class SortFragment : ViewModelFragment<SortViewModel>(R.layout.fragment_sort) {

    private val mAdapter = SortAdapter()

    override val viewModel: Lazy<SortViewModel> = createViewModelLazy(SortViewModel::class,
        { requireActivity().viewModelStore }, { requireActivity().defaultViewModelProviderFactory }
    )

    /**
     * Holds the callback from the last initViewPage call so the next call can unregister it.
     */
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null


    override fun initUI() {
        initRecyclerView()
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {

            mAdapter.apply {
                // A tap sets selectedPosition and moves the pager, but does not redraw the list
                // here; the redraw comes from the page callback's notifyDataSetChanged.
                this@apply.setOnItemClickListener { adapter, view, position ->
                    mAdapter.selectedPosition = position
                    requireView().findViewById<ViewPager2>(R.id.viewPager).apply {
                        this.setCurrentItem(position)
                    }
                }
            }

            adapter = mAdapter
        }

    }


    private fun initViewPage(list: List<Sort>) {
        requireView().findViewById<ViewPager2>(R.id.viewPager).apply {

            // A new FragmentStateAdapter is made on every emission and captures that list, so the
            // page count equals the number of entries given to SortAdapter.
            this.adapter =
                (object : FragmentStateAdapter(this@SortFragment) {

                    override fun getItemCount() = list.size

                    // The page position is passed as the index, so each page picks the category at
                    // the same position in the shared list.
                    override fun createFragment(position: Int) =
                        SlaveFragment.newInstance(position)
                })

            // The callback of an earlier emission is replaced, so each page change is handled once.
            pageCallback?.let { unregisterOnPageChangeCallback(it) }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    mAdapter.selectedPosition = position
                    // Redraws every row, so both the previously selected row and the new one show
                    // their changed state.
                    mAdapter.notifyDataSetChanged()
                    super.onPageSelected(position)
                }
            }.also { pageCallback = it })

        }
    }

    override fun initData() {
        loadData()
    }

    private fun loadData() {
        viewModel.value.getCategoryList()
    }


    override fun initViewModel() {

        // SortAdapter gets the list before the pager is rebuilt, so both are built from the same
        // list.
        viewModel.value.listLiveData.observe(this, Observer {
            this.mAdapter.setNewInstance(it)
            initViewPage(it)
        })
    }
}
