/*
 * Builds the "more options" screen in code with AboutPage instead of inflating a layout. The page
 * shows a description, a contact group with email, website and social links, and a sign-out item
 * that calls MainActivity.signOut. onCreateView sets the action bar title first. Both this and the
 * click handlers cast the host to MainActivity, so the fragment works only inside that activity.
 */
package br.com.h20.h20alerts.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.activity.MainActivity

import mehdi.sakout.aboutpage.AboutPage
import mehdi.sakout.aboutpage.Element

class MoreOptionsFragment : Fragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as MainActivity).suppActionBar.setTitle("Mais Opções")
        return AboutPage(activity)
            .isRTL(false)
            .setImage(R.drawable.ic_h20_white)
            .setDescription("Monitore os recursos hídricos de forma inteligente.")
            .addItem(Element().setTitle("Versão 1.0"))
            .addGroup("Contato")
            .addEmail("contato@acmewater.example")
            .addWebsite("https://acmewater.example")
            .addFacebook("acmewater")
            .addInstagram("acmewater")
            .addItem(
                Element()
                    .setTitle("Sair")
                    .setOnClickListener { (activity as MainActivity).signOut() }
            )
            .create()
    }

    private fun setupUi() {
        setupListeners()

    }

    private fun setupListeners() {
        // view!! requires onCreateView to have returned and the view not to be destroyed yet. The
        // lookup only finds the id if it exists in the returned view.
        view!!.findViewById<ConstraintLayout>(R.id.constLayoutSignOut).setOnClickListener {
            (activity as MainActivity).signOut()
        }
    }

    companion object {
        fun newInstance(): MoreOptionsFragment = MoreOptionsFragment()
    }


}
