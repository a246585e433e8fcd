/*
 * Supplies the three pages of a task screen to a ViewPager: instructions, submission and comments.
 * FragmentStatePagerAdapter calls getItem when it needs a page and keeps each page's saved state
 * itself. Each call therefore builds a new fragment from the item, task and landing page passed in
 * here.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment

class TaskPagerAdaptor (fm: FragmentManager, private var item: CatalogueItem, private var taskItem: TaskItem, private var taskFragment: TaskLandingFragment) :
    FragmentStatePagerAdapter(fm) {

    private val ARG_OBJECT = "object"
    private var instructionsFragment: InstructionsFragment? = null
    private var submitFragment: SubmitFragment? = null
    private var commentsFragment: CommentsFragment? = null

    override fun getItem(position: Int): Fragment {

        // Positions 0 and 1 give instructions and submission. Any other position gives the
        // comments page, which in practice is 2, since getCount is 3.
        when (position) {
            0 -> {
                return InstructionsFragment(item, taskItem, taskFragment)
            }

            1 -> {
                return SubmitFragment(item, taskItem, taskFragment)

            }

            else -> {
                return CommentsFragment(taskItem)
            }
        }
    }

    override fun getCount(): Int {

        return 3
    }

    override fun getPageTitle(position: Int): CharSequence {
        when (position) {
            0 -> {
                return "Instructions"
            }

            1 -> {
                return "Submission"
            }

            2 -> {
                return "Comments"
            }
        }
        // Reached only for positions outside 0 to 2; position 4, for example, gives "OBJECT 5".
        return "OBJECT ${(position + 1)}"
    }

}
