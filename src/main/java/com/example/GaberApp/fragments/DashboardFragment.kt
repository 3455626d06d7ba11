/*
 * Builds the home screen for a signed-in user: it reads name, cif and photo from SharedPrefHelper,
 * fills the header, and wires the menu cards, settings, logout and photo to other activities.
 * After the view exists, loadTransaksiData fetches active transactions through Retrofit, shows
 * summed totals, raises at most one warning dialog, and then chains a getSisaLimit request whose
 * SisaLimitCallback gets this fragment and the list; updateTotalSisaLimit then fills the limit
 * card from a map of values. Unread notification counts flow from NotifikasiViewModel into a
 * shared LiveData on MyFirebaseMessagingService, and the header photo follows another LiveData
 * there. The cif field is set once in initUserHeader and must be set before loadTransaksiData and
 * refreshUnreadCount, which do nothing while it is empty.
 */
package com.example.GaberApp.fragments

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.example.GaberApp.R
import com.example.GaberApp.activities.AjukanBayarPokokActivity
import com.example.GaberApp.activities.AjukanPelunasanActivity
import com.example.GaberApp.activities.AjukanPerpanjanganActivity
import com.example.GaberApp.activities.DaftarLelangActivity
import com.example.GaberApp.activities.InfoGadaiDetailActivity
import com.example.GaberApp.activities.InformasiGadaiActivity
import com.example.GaberApp.activities.KontakActivity
import com.example.GaberApp.activities.LoginActivity
import com.example.GaberApp.activities.MainActivity
import com.example.GaberApp.activities.ProfilActivity
import com.example.GaberApp.activities.SimulasiActivity
import com.example.GaberApp.adapters.PromoAdapter
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.NotificationHelper
import com.example.GaberApp.helpers.RupiahHelper
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.helpers.UserPhotoHelper
import com.example.GaberApp.models.Transaksi
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.example.GaberApp.viewmodel.NotifikasiViewModel
import com.example.GaberApp.viewmodel.NotifikasiViewModelFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardFragment : Fragment() {

    private lateinit var cardSisaLimit: View
    private lateinit var tvWelcome: TextView
    private lateinit var tvSaldoPinjaman: TextView
    private lateinit var tvBungaBerjalan: TextView
    private lateinit var tvLabelTitip: TextView
    private lateinit var rvPromo: RecyclerView
    private lateinit var imgUser: ImageView
    private lateinit var tvHeaderCif: TextView
    private lateinit var tvSisaLimit: TextView

    private lateinit var btnSettings: ImageView
    private lateinit var btnLogout: ImageView

    private lateinit var notifViewModel: NotifikasiViewModel
    /**
     * Empty until initUserHeader runs; the network calls, the unread count and the three Ajukan
     * activities all read this field.
     */
    private var cif: String = ""
    private var nama: String = "Nasabah"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    /**
     * Order matters: bindViews must run first because every later step uses lateinit views,
     * notifViewModel must exist before setupNotif observes it, and initUserHeader must set cif
     * before loadTransaksiData checks it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        val factory = NotifikasiViewModelFactory(ApiClient.apiService, requireContext())
        // The view model comes from calling the factory directly rather than through a
        // ViewModelProvider, so each view creation gets the instance that create returns.
        notifViewModel = factory.create(NotifikasiViewModel::class.java)
        initUserHeader()
        setupMenuAnimations()
        setupNotif()
        setupClickListeners()
        setupPromo()
        loadTransaksiData()
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed; a null or empty
        // pushed URL falls back to the saved URL, and that falls back to an empty string.
        MyFirebaseMessagingService.globalUserPhotoUrl.observe(viewLifecycleOwner) { newUrl ->
            if (!isAdded) return@observe
            val gender = SharedPrefHelper.getGender(requireContext())
            val urlToUse = newUrl?.takeIf { it.isNotEmpty() } ?: SharedPrefHelper.getFotoUserUrl(requireContext()).orEmpty()
            UserPhotoHelper.loadUserPhoto(imgUser, urlToUse, gender)
        }
    }

    /**
     * Re-reads name, cif and photo from preferences every time the screen returns, so values saved
     * while another activity was on top show up; onViewCreated has already set cif by this point.
     */
    override fun onResume() {
        super.onResume()
        refreshUserHeader()
        refreshUnreadCount()
    }

    private fun bindViews(view: View) {
        tvWelcome = view.findViewById(R.id.tvWelcome)
        tvSaldoPinjaman = view.findViewById(R.id.tvSaldoPinjaman)
        tvBungaBerjalan = view.findViewById(R.id.tvBungaBerjalan)
        tvLabelTitip = view.findViewById(R.id.tvLabelTitip)
        rvPromo = view.findViewById(R.id.rvPromo)
        imgUser = view.findViewById(R.id.imgUser)
        tvHeaderCif = view.findViewById(R.id.tvHeaderCif)
        cardSisaLimit = view.findViewById(R.id.cardSisaLimit)
        tvSisaLimit = view.findViewById(R.id.tvSisaLimit)
        btnSettings = view.findViewById(R.id.btnSettings)
        btnLogout = view.findViewById(R.id.btnLogout)
    }

    /**
     * This is the only place the cif and nama fields are assigned, so they keep the preference
     * values from view creation; refreshUserHeader later updates only the views, not these fields.
     */
    private fun initUserHeader() {
        val ctx = context ?: return
        nama = SharedPrefHelper.getNama(ctx) ?: "Nasabah"
        cif = SharedPrefHelper.getCif(ctx).orEmpty()
        tvWelcome.text = nama.uppercase(Locale.getDefault())
        refreshUserHeader()
    }

    private fun refreshUserHeader() {
        val ctx = context ?: return
        val name = SharedPrefHelper.getNama(ctx) ?: "Nasabah"
        val savedCif = SharedPrefHelper.getCif(ctx).orEmpty()
        tvWelcome.text = name.uppercase(Locale.getDefault())
        // An empty saved cif shows as "CIF: -".
        tvHeaderCif.text = if (savedCif.isNotEmpty()) "CIF: $savedCif" else "CIF: -"
        SharedPrefHelper.loadDashboardPhoto(imgUser, true)
    }

    private fun setupNotif() {
        val ctx = context ?: return
        NotificationHelper.createNotificationChannel(ctx)
        activity?.let { NotificationHelper.requestNotificationPermission(it) }
        // Each change to the view model's count is forwarded with postValue, which may be called
        // from any thread, so other observers of the global count see it.
        notifViewModel.unreadCount.observe(viewLifecycleOwner) { count ->
            MyFirebaseMessagingService.globalUnreadCount.postValue(count)
        }
    }

    private fun refreshUnreadCount() {
        // Without a cif there is nothing to query, so the count is not requested.
        if (cif.isEmpty()) return
        notifViewModel.loadUnreadCount(cif, null)
    }

    private fun setupClickListeners() {
        // Switches tabs by setting selectedItemId on the host's bottom navigation; if the host is
        // not MainActivity, the cast yields null and the tap does nothing.
        view?.findViewById<TextView>(R.id.btnDetailSaldo)?.setOnClickListener {
            (activity as? MainActivity)?.findViewById<BottomNavigationView>(R.id.bottomNavigationView)?.selectedItemId = R.id.nav_transaksi
        }
        btnSettings.setOnClickListener { startActivity(Intent(requireContext(), ProfilActivity::class.java)) }
        btnLogout.setOnClickListener { showLogoutDialog() }
        imgUser.setOnClickListener { startActivity(Intent(requireContext(), ProfilActivity::class.java)) }
    }

    private fun showLogoutDialog() {
        // On "Ya" the session is cleared first, then LoginActivity starts with CLEAR_TASK and
        // NEW_TASK so the current task's activities are removed, and this activity is finished
        // too; "Tidak" only closes the dialog.
        AlertDialog.Builder(requireContext()).setTitle("Konfirmasi Logout").setMessage("Apakah Anda yakin ingin keluar dari aplikasi?").setPositiveButton("Ya") { _, _ ->
            SharedPrefHelper.clearLoginSession(requireContext())
            val intent = Intent(requireContext(), LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            activity?.finish()
        }.setNegativeButton("Tidak", null).show()
    }

    private fun loadTransaksiData() {
        if (cif.isEmpty()) return
        // The limit card stays hidden until the chained getSisaLimit answer decides whether it
        // shows.
        cardSisaLimit.visibility = View.GONE
        ApiClient.apiService.getTransaksiAktif(cif).enqueue(object : Callback<List<Transaksi>> {
            override fun onResponse(call: Call<List<Transaksi>>, response: Response<List<Transaksi>>) {
                // Late answers after the fragment is detached and non-successful responses are
                // ignored, and a null body counts as an empty list.
                if (!isAdded || !response.isSuccessful) return
                val allActive = response.body() ?: emptyList()

                // Calculate totals
                val totalPinjaman = allActive.sumOf { it.pinjaman?.toDoubleOrNull() ?: 0.0 }
                // pinjaman is a string, and unparsable or null values count as 0; rows whose
                // jenis_transaksi is "angsuran" after trim and lowercase are left out of the titip
                // total. Example: pinjaman "1000000" and "abc", titip 50000 on jenis "Angsuran "
                // and 20000 on a null jenis, give totals of 1000000 and 20000.
                val totalTitip = allActive.filterNot { it.jenis_transaksi?.trim()?.lowercase() == "angsuran" }
                    .sumOf { it.biaya_titip ?: 0.0 }

                tvSaldoPinjaman.text = RupiahHelper.formatRupiah(totalPinjaman)
                // The value and its label are hidden together whenever the titip total is not
                // positive.
                if (totalTitip > 0.0) {
                    tvBungaBerjalan.text = RupiahHelper.formatRupiah(totalTitip)
                    tvBungaBerjalan.visibility = View.VISIBLE; tvLabelTitip.visibility = View.VISIBLE
                } else {
                    tvBungaBerjalan.visibility = View.GONE; tvLabelTitip.visibility = View.GONE
                }

                // Show one dialog for the first transaction in auction or past its due date
                val now = Calendar.getInstance().time
                // Scans in list order and stops at the first hit, so only one dialog appears.
                // Within a transaction the lelang status is checked before the due date, but an
                // earlier overdue transaction still wins over a later one in lelang. Rows without
                // jatuh_tempo are skipped.
                for (t in allActive) {
                    val s = t.status?.lowercase(Locale.getDefault()).orEmpty()
                    val noSbg = t.no_sbg ?: "-"
                    if (s == "proses lelang") { showLelangDialog(noSbg, "Proses Lelang"); break }
                    val jTempoStr = t.jatuh_tempo ?: continue
                    try {
                        // The date parses to midnight local time, and a badly formatted string
                        // throws, is caught below, and the loop moves on to the next transaction.
                        val jTempo = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(jTempoStr)
                        if (jTempo != null && now.after(jTempo)) {
                            // Whole days by integer division, rounded down: 36 hours past that
                            // midnight is 129600000 ms / 86400000 = 1 day.
                            val diff = (now.time - jTempo.time) / (24 * 3600 * 1000L)
                            showJatuhTempoDialog(noSbg, diff.toInt()); break
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }

                // Load remaining limit
                ApiClient.apiService.getSisaLimit(cif).enqueue(SisaLimitCallback(this@DashboardFragment, allActive))
            }
            // On a network failure the totals keep their layout text and the limit card stays
            // hidden.
            override fun onFailure(call: Call<List<Transaksi>>, t: Throwable) { if (isAdded) cardSisaLimit.visibility = View.GONE }
        })
    }

    /**
     * Internal rather than private, so other classes in the module can call it; it is ignored once
     * the fragment is detached. The card shows only when the sum of the map's values is positive.
     */
    internal fun updateTotalSisaLimit(limitMap: Map<String, Double>, activeTransaksi: List<Transaksi>) {
        if (!isAdded) return

        // Sum the map values; an empty map gives 0.0.
        val totalSisaLimit = limitMap.values.sum()

        if (totalSisaLimit > 0) {
            tvSisaLimit.text = RupiahHelper.formatRupiah(totalSisaLimit)
            cardSisaLimit.visibility = View.VISIBLE
        } else {
            cardSisaLimit.visibility = View.GONE
        }
    }

    private fun setupPromo() {
        if (!isAdded) return
        rvPromo.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The millisecond timestamp makes each request URL unique, so no cached answer is reused.
        val url = "${ApiClient.baseUrl}api_promo_home.php?v=${System.currentTimeMillis()}"
        // A new queue is created on each call and stopped in both the success and error listeners.
        val queue = Volley.newRequestQueue(requireContext())
        queue.add(StringRequest(Request.Method.GET, url, { res ->
            queue.stop() // one request per queue: its threads end with the answer
            if (!isAdded) return@StringRequest
            try {
                val arr = JSONArray(res)
                // Copies each array element into a list for the adapter; any parse error is
                // swallowed, which leaves the row without an adapter.
                val list = ArrayList<JSONObject>(arr.length()).also { l -> for (i in 0 until arr.length()) l.add(arr.getJSONObject(i)) }
                rvPromo.adapter = PromoAdapter(requireContext(), list)
            } catch (e: Exception) {}
        }, { queue.stop() }))
    }

    /**
     * The type extra carries one of "emas", "elektronik", "bpkb" or "motor", set in
     * setupMenuAnimations.
     */
    private fun openDetail(type: String) { startActivity(Intent(requireContext(), InfoGadaiDetailActivity::class.java).putExtra("type", type)) }

    private fun showJatuhTempoDialog(noSbg: String, hariTerlambat: Int) {
        if (!isAdded) return
        // The dialog fills the width and sits at the bottom with a transparent window background,
        // so the layout's own shape and DialogAnimation are what the user sees.
        val view = layoutInflater.inflate(R.layout.dialog_jatuh_tempo, null)
        val dialog = Dialog(requireContext()); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(view); dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); dialog.window?.setGravity(Gravity.BOTTOM); dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
        view.findViewById<TextView>(R.id.tvJatuhTempoMessage).text = "Transaksi Gadai No. SBG $noSbg telah lewat $hariTerlambat hari dari tanggal jatuh tempo. Segera lakukan pembayaran."
        view.findViewById<MaterialButton>(R.id.btnJatuhTempoClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Reuses the jatuh tempo layout and replaces the title, message and icon only for the "proses
     * lelang" status; any other status leaves the layout's own texts.
     */
    private fun showLelangDialog(noSbg: String, status: String) {
        if (!isAdded) return
        val view = layoutInflater.inflate(R.layout.dialog_jatuh_tempo, null)
        val dialog = Dialog(requireContext()); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(view); dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); dialog.window?.setGravity(Gravity.BOTTOM); dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
        val tvTitle = view.findViewById<TextView>(R.id.tvJatuhTempoTitle); val tvMsg = view.findViewById<TextView>(R.id.tvJatuhTempoMessage); val iconView = view.findViewById<ImageView>(R.id.iconWarning)
        when (status.lowercase(Locale.ROOT)) { "proses lelang" -> { tvTitle.text = "Barang Proses Lelang"; tvMsg.text = "Transaksi No. SBG $noSbg telah melewati batas waktu penebusan.\nBarang jaminan dalam proses lelang."; iconView.setImageResource(R.drawable.ic_lelang) } }
        view.findViewById<MaterialButton>(R.id.btnJatuhTempoClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * One loaded animation is shared by every item, and ids missing from the layout are skipped by
     * the safe calls.
     */
    private fun setupMenuAnimations() {
        if (!isAdded) return
        val click = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_click)
        listOf(R.id.cardEmas, R.id.cardElektronik, R.id.cardKendaraan, R.id.cardMotor, R.id.flexSimulasi, R.id.flexKontak, R.id.cardLelang, R.id.menuInformasiGadai, R.id.menuAjukanPelunasan, R.id.menuAjukanPerpanjangan, R.id.menuAjukanBayarPokok).forEach { id ->
            view?.findViewById<View>(id)?.setOnClickListener { v ->
                v.startAnimation(click)
                // The scale animation starts and the target opens in the same click, without
                // waiting for the animation to finish.
                when (id) {
                    R.id.cardEmas -> openDetail("emas"); R.id.cardElektronik -> openDetail("elektronik"); R.id.cardKendaraan -> openDetail("bpkb"); R.id.cardMotor -> openDetail("motor")
                    R.id.flexSimulasi -> startActivity(Intent(requireContext(), SimulasiActivity::class.java)); R.id.flexKontak -> startActivity(Intent(requireContext(), KontakActivity::class.java)); R.id.cardLelang -> startActivity(Intent(requireContext(), DaftarLelangActivity::class.java))
                    R.id.menuInformasiGadai -> startActivity(Intent(requireContext(), InformasiGadaiActivity::class.java))
                    // These three activities get the cif field as an extra, which is empty if no
                    // cif was saved.
                    R.id.menuAjukanPelunasan -> startActivity(Intent(requireContext(), AjukanPelunasanActivity::class.java).putExtra("cif", cif)); R.id.menuAjukanPerpanjangan -> startActivity(Intent(requireContext(), AjukanPerpanjanganActivity::class.java).putExtra("cif", cif)); R.id.menuAjukanBayarPokok -> startActivity(Intent(requireContext(), AjukanBayarPokokActivity::class.java).putExtra("cif", cif))
                }
            }
        }
    }
}
